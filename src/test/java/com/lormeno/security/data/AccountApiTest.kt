/*
 * Tests the data repositories and the default API service against a Python stub server that each
 * test starts as a child process. The stub binds a free port and prints the address it listens on;
 * that URL goes into the system property lormeno.server.url, which the default client reads, and
 * is cleared again after the test. Every repository call returns a flow that first emits Loading
 * and then one result, so tests collect it with toList and check index 0 and 1. Results cover
 * success, the server's 403 refusal, Unauthorized for a bad token and Offline once the server is
 * gone.
 */
package com.lormeno.security.data

import android.app.Application
import com.lormeno.security.data.remote.DefaultLormeNoApiService
import com.lormeno.security.data.remote.FindingDto
import com.lormeno.security.data.remote.NetworkResult
import com.lormeno.security.data.remote.StoreScanSessionRequestDto
import com.lormeno.security.data.repository.DeviceRepository
import com.lormeno.security.data.repository.ScanRepository
import com.lormeno.security.data.repository.SubscriptionRepository
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The repositories as the app builds them (default client, lormeno.server.url) against stubs/account_server.py. */
// A plain Application: the data layer needs no app class, and LormeNoApp need not compile for it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountApiTest {
    private lateinit var stub: Process

    @Before
    fun startStub() {
        // Port 0 lets the system pick a free port. The remaining arguments seed one account token,
        // one known threat hash and one blocked URL, which the later assertions depend on.
        stub = ProcessBuilder(
            "python3", "stubs/account_server.py", "--port", "0", "--account", "good-token:family:2",
            "--threat-hash", "AA11=Trojan.Test", "--blocked-url", "http://phish.example/login"
        ).redirectErrorStream(true).start()
        // The first output line carries the address, and stderr is merged into it. If the line
        // lacks the prefix, substringAfter returns the whole line.
        val url = stub.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        System.setProperty("lormeno.server.url", url)
    }

    @After
    fun stopStub() {
        // Waiting for exit makes sure the port and process are gone before the next test starts
        // its own stub.
        stub.destroy()
        stub.waitFor()
        System.clearProperty("lormeno.server.url")
    }

    @Test
    fun registeredDevicesFillTheSubscriptionUntilTheLimitRefusesOne() = runBlocking {
        val devices = DeviceRepository()
        val phone = devices.registerDevice("good-token", "id-phone", "Phone").toList()
        val tablet = devices.registerDevice("good-token", "id-tab", "Tab", deviceType = "tablet").toList()
        assertEquals(NetworkResult.Loading, phone[0])
        assertEquals("id-tab", ((tablet[1] as NetworkResult.Success).data).device_identifier)

        val subscription = SubscriptionRepository().fetchSubscription("good-token").toList()
        assertEquals(NetworkResult.Loading, subscription[0])
        val data = (subscription[1] as NetworkResult.Success).data
        // Devices come back in registration order. With two seats both used, remaining_seats is 2
        // - 2 = 0 and the limit is reached.
        assertEquals(listOf("id-phone", "id-tab"), data.devices.map { it.device_identifier })
        assertEquals(2, data.entitlements.total_allocated)
        assertEquals(0, data.entitlements.remaining_seats)
        assertTrue(data.entitlements.is_limit_reached)
        assertEquals(1, data.entitlements.breakdown.mobiles)
        assertEquals(1, data.entitlements.breakdown.tablets)

        // A third device goes over the plan, so the server refuses it with 403 and its own
        // message.
        val third = devices.registerDevice("good-token", "id-laptop", "Laptop", deviceType = "laptop").toList()
        assertEquals(NetworkResult.Loading, third[0])
        val error = third[1] as NetworkResult.Error
        assertEquals(403, error.code)
        assertEquals("Device limit reached: the family plan allows 2 devices.", error.message)
    }

    @Test
    fun submittedScanSessionGetsItsId() = runBlocking {
        val request = StoreScanSessionRequestDto(
            device_identifier = "id-phone",
            scan_type = "quick",
            overall_verdict = "suspicious",
            items_checked = 12,
            started_at = "2026-01-01T10:00:00Z",
            completed_at = "2026-01-01T10:01:00Z",
            findings = listOf(FindingDto("app", "com.bad.app", verdict = "suspicious", severity = "medium"))
        )
        val results = ScanRepository().submitScan("good-token", request).toList()
        assertEquals(NetworkResult.Loading, results[0])
        // The server returns a new session ID beginning with "scan-".
        assertTrue((results[1] as NetworkResult.Success).data.startsWith("scan-"))
    }

    @Test
    fun wrongOrMissingTokenIsUnauthorized() = runBlocking {
        assertEquals(NetworkResult.Unauthorized, SubscriptionRepository().fetchSubscription("wrong").toList()[1])
        // DeviceRepository passes a null token through; no bearer header goes out.
        assertEquals(NetworkResult.Unauthorized, DeviceRepository().registerDevice(null, "id", "Phone").toList()[1])
    }

    @Test
    fun stoppedServerIsOffline() = runBlocking {
        val repository = SubscriptionRepository()
        // The repository was built while the stub ran, so it still targets the old URL; with the
        // process stopped, the call ends as Offline.
        stopStub()
        assertEquals(listOf(NetworkResult.Loading, NetworkResult.Offline), repository.fetchSubscription("good-token").toList())
    }

    @Test
    fun hashAndUrlChecksAnswerFromTheServerLists() = runBlocking {
        val api = DefaultLormeNoApiService()
        // The lowercase "aa11" matches the hash seeded as "AA11", and the unknown hash returns no
        // threat name.
        val hashes = (api.checkHashes(listOf("aa11", "bb22")) as NetworkResult.Success).data
        assertEquals(listOf(true, false), hashes.map { it.is_known_threat })
        assertEquals("Trojan.Test", hashes[0].threat_name)
        assertEquals(null, hashes[1].threat_name)
        assertEquals("confirmed_malicious", (api.checkUrl("http://phish.example/login") as NetworkResult.Success).data)
        assertEquals("no_known_threat_detected", (api.checkUrl("https://example.org") as NetworkResult.Success).data)
    }
}
