/*
 * Drives InjectionCommonProcess through StubJars and checks rules that apply to every network.
 * These are which jars get a transformer, how an injection failure turns into a log entry or an
 * exception under the two settings, what the generated InjectionStatus class holds, and when
 * checkInjectionFinalStatus throws. Each test builds fresh processes from the one collector in its
 * StubJars, so an edit that a test makes to the collector reaches every process it builds
 * afterwards.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import java.io.File
import java.net.URLClassLoader
import javassist.ClassPool
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InjectionCommonProcessTest {

    @TempDir
    lateinit var workDir: File

    private val stubs by lazy { StubJars(workDir) }

    @Test
    fun `an unmatched jar is copied unchanged and a matched jar goes to the first network in order`() {
        // The runtime jar matches no network entry, so the process only copies it, and the output
        // must equal the input byte for byte.
        val unmatched = stubs.runtimeJar
        val original = unmatched.readBytes()
        assertArrayEquals(original, stubs.run(stubs.process(), unmatched).readBytes())

        // The Vungle jar's entry also stands under AppLovin, which comes first.
        val vungle = stubs.tpnInfoCollector.getTpnInfoFor(MediationNetwork.VUNGLE).single()
        // The jar now matches both networks, and the transformer of the first network in the
        // collector's insertion order takes it, so only APPLOVIN logs a found transformer.
        stubs.tpnInfoCollector.addTpnInfo(MediationNetwork.APPLOVIN, vungle)
        val process = stubs.process()
        stubs.run(process, stubs.jar("vungle-ads-7.1.0"))
        assertTrue(stubs.logs.any { it.first.endsWith("Found transformer for APPLOVIN") })
        assertTrue(stubs.logs.none { it.first.endsWith("Found transformer for VUNGLE") })
        // With the network named for failure in lower case, the jar still goes to APPLOVIN, so
        // VUNGLE stays untransformed and the final check throws.
        assertThrows(InjectionException::class.java) {
            stubs.process("vungle").apply { stubs.run(this, stubs.jar("vungle-ads-7.1.0")) }.checkInjectionFinalStatus()
        }
    }

    @Test
    fun `a failing transformer still copies the jar and fails the build only as configured`() {
        // Without the runtime stand-in in the pool, the injected code does not compile.
        val input = stubs.jar("vungle-ads-7.1.0")
        // A new pool is built for each run, so no run sees classes that an earlier run loaded or
        // changed.
        val poolWithoutRuntime = { ClassPool(true).apply { appendClassPath(input.absolutePath) } }
        val output = File(stubs.outputDir, input.name)

        // Under the default settings the failure is only logged at ERROR, and the jar still
        // reaches the output, which is why delete returns true.
        stubs.run(stubs.process(), input, poolWithoutRuntime())
        assertTrue(output.delete())
        assertTrue(stubs.logs.any { it.second == LogLevel.ERROR && it.first.contains("Error when injecting code") })

        // Naming a network other than the failing one neither throws nor skips the copy.
        stubs.run(stubs.process("UnityAds"), input, poolWithoutRuntime())
        assertTrue(output.delete())

        // Either naming the failing network or setting failIfInjectionProblem makes processInput
        // throw, yet the output jar is written before it throws.
        listOf(stubs.process("Vungle"), stubs.process(failIfInjectionProblem = true)).forEach { process ->
            assertThrows(InjectionException::class.java) { stubs.run(process, input, poolWithoutRuntime()) }
            assertTrue(output.delete())
        }
    }

    @Test
    fun `generateControllingClass writes the networks' status, version agreement and versions`() {
        // Mintegral's two Maven entries come at different versions.
        val mbbid = stubs.jar("mbbid-16.6.71").let { it.copyTo(File(workDir, "mbbid-16.5.0.jar")) }
        // With mbbid at 16.5.0 and reward at 16.6.71, MINTEGRAL has two versions, so its
        // VersionMatch field must be false while every other network's is true.
        stubs.tpnInfoCollector.tpnInfoMap.getValue(MediationNetwork.MINTEGRAL)
            .replaceAll { if (it.name == "mbbid") it.copy(version = "16.5.0") else it }
        val process = stubs.process()
        listOf(stubs.jar("applovin-sdk-12.1.0"), stubs.jar("reward-16.6.71"), mbbid).forEach { stubs.run(process, it) }

        val classesDir = File(workDir, "classes")
        process.generateControllingClass(stubs.pool()) { ctClass, _ -> ctClass.writeFile(classesDir.absolutePath) }
        // The null parent keeps the loader from finding InjectionStatus anywhere but in
        // classesDir.
        val status = URLClassLoader(arrayOf(classesDir.toURI().toURL()), null).loadClass("com.fyber.fairbid.InjectionStatus")
        val values = status.declaredFields.associate { it.isAccessible = true; it.name to it.get(null) }

        // Only the APPLOVIN and MINTEGRAL jars were run, so only their canonical-name fields are
        // true.
        MediationNetwork.values().forEach {
            val transformed = it == MediationNetwork.APPLOVIN || it == MediationNetwork.MINTEGRAL
            assertEquals(transformed, values[it.canonicalName], it.name)
            assertEquals(it != MediationNetwork.MINTEGRAL, values[it.canonicalName + "VersionMatch"], it.name)
        }
        assertEquals("1.0.0", values["pluginVersion"])
        assertEquals(Helpers.sanitizeVersion("2.2.2"), values["agpVersion"])
        assertEquals(Helpers.sanitizeVersion("4.4.1"), values["gradleVersion"])
        // Two fields per network plus pluginVersion, agpVersion and gradleVersion: with seven
        // networks that makes 17 fields.
        assertEquals(MediationNetwork.values().size * 2 + 3, values.size)
    }

    @Test
    fun `checkInjectionFinalStatus fails only for the named network when it is not fully transformed`() {
        // Each call builds a process with the given network setting and runs only the APPLOVIN jar
        // through it.
        val processed = { setting: String -> stubs.process(setting).apply { stubs.run(this, stubs.jar("applovin-sdk-12.1.0")) } }
        // An empty setting never fails, and a named network that is fully transformed passes; only
        // CHARTBOOST, which no jar fed, makes the check throw.
        processed("").checkInjectionFinalStatus()
        processed("AppLovin").checkInjectionFinalStatus()
        assertThrows(InjectionException::class.java) { processed("Chartboost").checkInjectionFinalStatus() }
    }
}
