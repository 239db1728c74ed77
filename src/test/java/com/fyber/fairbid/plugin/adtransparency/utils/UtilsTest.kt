/*
 * Tests helpers in the utils package. It covers version sanitizing, matching jar file names
 * against a network's collected Maven entries, and the jar-editing helpers run on a real stub jar.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.StubJars
import java.io.File
import java.util.zip.ZipFile
import javassist.ClassPool
import javassist.CtField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UtilsTest {

    @TempDir
    lateinit var workDir: File

    @Test
    fun `sanitizeVersion keeps a plain version, gives a pre-release label and otherwise other`() {
        assertEquals("4.4.1", Helpers.sanitizeVersion("4.4.1"))
        // A pre-release suffix becomes its label letters without the number, while a SNAPSHOT
        // suffix falls back to other.
        assertEquals("rc", Helpers.sanitizeVersion("2.2.0-rc2"))
        assertEquals("other", Helpers.sanitizeVersion("1.2-SNAPSHOT"))
    }

    @Test
    fun `jar names match a network by name and version, and by the release rule only for its coordinate`() {
        // The VUNGLE entry uses the fairbid-sdk coordinate, so the release-name rule can be
        // checked on a coordinate other than applovin-sdk.
        val collector = TpnInfoCollector().apply {
            addTpnInfo(MediationNetwork.APPLOVIN, TpnInfoCollector.TpnInfo("com.applovin", "applovin-sdk", "12.1.0"))
            addTpnInfo(MediationNetwork.VUNGLE, TpnInfoCollector.TpnInfo("com.fyber", "fairbid-sdk", "3.0.0"))
        }
        val appLovin = collector.getTpnInfoFor(MediationNetwork.APPLOVIN)

        assertTrue(File("applovin-sdk-12.1.0.jar").shouldProcess(appLovin))
        assertEquals(MediationNetwork.APPLOVIN, File("applovin-sdk-12.1.0.jar").getMediationNetwork(collector))
        // The version in the file name must equal a collected version; 11.0.0 is not 12.1.0, so
        // the file gets no network.
        assertFalse(File("applovin-sdk-11.0.0.jar").shouldProcess(appLovin))
        assertNull(File("applovin-sdk-11.0.0.jar").getMediationNetwork(collector))

        // The word release in place of a version is accepted for the fairbid-sdk coordinate only,
        // not for applovin-sdk.
        assertFalse(File("applovin-sdk-release.jar").shouldProcess(appLovin))
        assertTrue(File("fairbid-sdk-release.jar").shouldProcess(collector.getTpnInfoFor(MediationNetwork.VUNGLE)))
        assertEquals(MediationNetwork.VUNGLE, File("fairbid-sdk-release.jar").getMediationNetwork(collector))

        // With no collected entries, nothing matches.
        assertFalse(File("applovin-sdk-12.1.0.jar").shouldProcess(emptyList()))
    }

    @Test
    fun `getListOfClasses, addClasses and removeFiles work on a real jar`() {
        val jar = StubJars(workDir).jar("vungle-ads-7.1.0")
        val classes = jar.getListOfClasses()
        // The listing gives dotted class names with the .class suffix, not slash-separated entry
        // paths.
        assertEquals(
            setOf(
                "com.vungle.ads.internal.model.AdPayload.class",
                "com.vungle.ads.internal.model.Placement.class",
                "com.vungle.ads.internal.ui.VungleWebClient.class"
            ),
            classes.toSet()
        )

        val pool = ClassPool(true).apply { appendClassPath(jar.absolutePath) }
        val placement = pool["com.vungle.ads.internal.model.Placement"]
        placement.addField(CtField.make("public int added;", placement))
        // addClasses replaces the existing entry, so the set of entries stays the same and only
        // the class bytes change.
        jar.addClasses(listOf(placement))
        assertEquals(classes.sorted(), jar.getListOfClasses().sorted())
        ZipFile(jar).use {
            // The rewritten class is read back from the jar's bytes into a pool without the system
            // path, so the added field can only come from the jar.
            val rewritten = ClassPool(false).makeClass(it.getInputStream(it.getEntry(placement.toJarPath())))
            assertEquals("added", rewritten.getField("added").name)
        }

        // toJarPath gives the slash-separated entry path, as the check that follows shows.
        jar.removeFiles(listOf(placement.toJarPath()))
        assertEquals(classes.size - 1, jar.getListOfClasses().size)
        ZipFile(jar).use { assertNull(it.getEntry("com/vungle/ads/internal/model/Placement.class")) }
    }
}
