package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtClass
import org.gradle.api.artifacts.DependencyResolveDetails

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    return this.file?.shouldProcess(list) == true
}

fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    val jarFile = file ?: return null

    tpnInfoCollector.tpnInfoMap.forEach { (keyMediationNetwork, tpnInfoList) ->
        tpnInfoList.forEach {
            // Determine if this .jar is being provided via maven or local sourceset, respectively
            if (jarFile.name.contains("${it.name}-${it.version}")
                || name.contains("${it.group}:${it.name}:${it.version}")
                || (jarFile.name.matches(Regex(".*${it.name}-release.*\\.jar")) && it.name == "fairbid-sdk" && it.group == "com.fyber")) {
                // The first match in map iteration order wins.
                return keyMediationNetwork
            }
        }
    }

    return null
}

fun JarInput.getListOfClasses(): List<String> {
    return this.file.getListOfClasses()
}

fun DependencyResolveDetails.isFairBidMediation(): Boolean {
    return TpnMappings.packageToTpn.any {
        it.first == "${requested.group}:${requested.name}"
    }
}

/**
 * For example, "com.a.B" becomes "com/a/B.class", the form used for entry names inside a jar.
 */
fun CtClass.toJarPath() = "${name.replace('.', '/')}.class"

fun CtClass.asClassFileName() = "${name.replace('/', '.')}.class"

fun File.removeFiles(files: Collection<String>): File {
    // Deleting the fresh temp file frees its name so the jar can be renamed onto it; the rewritten
    // jar then takes the original path.
    val tmp = File.createTempFile(name, null)
    tmp.mkdirs()
    tmp.delete()
    val renameSuccess = renameTo(tmp)
    if (!renameSuccess) {
        // If the rename fails, the jar is copied instead; the original is then truncated and
        // rewritten by the output stream.
        kotlin.runCatching { copyTo(tmp) }.exceptionOrNull()?.let {
            throw RuntimeException("Could not rename the file $absolutePath to ${tmp.absolutePath}", it)
        }
    }

    val buf = ByteArray(1024)
    val zin = ZipInputStream(FileInputStream(tmp))
    val out = ZipOutputStream(FileOutputStream(this))
    var entry = zin.nextEntry

    while (entry != null) {
        val name = entry.name
        if (!entry.isDirectory) {
            // Names must match entry paths exactly, as toJarPath gives, e.g. "com/a/B.class".
            // Directory entries are never copied.
            val shouldAdd = name.takeIf { it !in files }
            shouldAdd?.let {
                out.putNextEntry(ZipEntry(it))
                var len: Int
                while (zin.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
        entry = zin.nextEntry
    }

    zin.close()
    out.close()
    tmp.delete()

    return this
}
