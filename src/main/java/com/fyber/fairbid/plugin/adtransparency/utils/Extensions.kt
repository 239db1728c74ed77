/*
 * Helpers for a Javassist-based bytecode plugin: they wrap injected source snippets, match
 * dependency jar names against collected TpnInfo entries, rewrite jar archives in place, and tag
 * visited methods with an annotation. removeFiles and addClasses follow the same sequence: move
 * the jar aside to a temporary file, stream its entries back to the original path while skipping
 * chosen names, and then, in addClasses only, append freshly written class files. markSnooped adds
 * the annotation that wasAlreadyVisited checks, so a behavior that has been marked can be
 * recognised and skipped on a later pass.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtBehavior
import javassist.CtClass
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.annotation.Annotation

private const val SNOOPED_ANNOTATION = "com.fyber.fairbid.adtransparency.SnoopysBeenHere"

fun String.toJavassist(surroundWithTryCatch: Boolean = true): String {
    val ret = if (surroundWithTryCatch) {
        """try {
            |    $this
            |} catch (Throwable t) {
            |    if (com.fyber.fairbid.internal.Logger.isEnabled()) {
            |        com.fyber.fairbid.internal.Logger.trace("Error in injected code", t);
            |    }
            |}""".trimMargin()
    } else {
        this
    }
    // Every "@" in the result, the caller's snippet included, becomes "$", so Javassist
    // identifiers such as "@1" turn into "$1" without clashing with Kotlin string templates.
    return ret.replace("@", "\$")
}

fun File.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    if (list.isEmpty()) return false
    return this.run {
        list.any {
            // Because && binds tighter than ||, the group and name checks only limit the regex
            // branch. For example, name "ads" with version "1.2" matches "ads-1.2.jar", while the
            // release-jar pattern applies only to com.fyber's fairbid-sdk.
            name.contains("${it.name}-${it.version}") || name.contains("${it.group}:${it.name}:${it.version}") ||
                    ".*${it.name}-release.*\\.jar".toRegex().matches(name) && it.name == "fairbid-sdk" && it.group == "com.fyber"
        }
    }
}

/**
 * Uses the same name test as shouldProcess and returns the key of the first entry, in map
 * iteration order, with a matching TpnInfo, or null when nothing matches.
 */
fun File.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    tpnInfoCollector.tpnInfoMap.forEach { tpn ->
        tpn.value.forEach {
            if (name.contains("${it.name}-${it.version}") || name.contains("${it.group}:${it.name}:${it.version}") ||
                ".*${it.name}-release.*\\.jar".toRegex().matches(name) && it.name == "fairbid-sdk" && it.group == "com.fyber"
            ) {
                return tpn.key
            }
        }
    }
    return null
}

/**
 * Turns a dotted class name into a zip entry path, e.g. "a.b.C" becomes "a/b/C.class".
 */
fun CtClass.toJarPath() = "${name.replace('.', '/')}.class"
fun CtClass.asClassFileName() = "${name.replace('/', '.')}.class"

/**
 * Drops every entry whose exact path is in files, along with all directory entries, and returns
 * this same File.
 */
fun File.removeFiles(files: Collection<String>): File =
    apply {
        val tempFile = File.createTempFile(name, null)
        tempFile.mkdirs()
        // The target has to be absent: renameTo needs a free destination, and copyTo without
        // overwrite fails when the target already exists.
        tempFile.delete()
        // When renaming fails, the copy leaves the original in place, and the FileOutputStream
        // below then truncates it.
        val renameOk = renameTo(tempFile)
        if (!renameOk) {
            runCatching {
                this.copyTo(tempFile)
            }.onFailure {
                throw RuntimeException("Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}", it)
            }
        }
        val buf = ByteArray(1024)
        var entry: ZipEntry?
        var len: Int
        val zin = ZipInputStream(FileInputStream(tempFile))
        // Opening this stream empties the original path, which is why entries are read only from
        // the temporary copy.
        val out = ZipOutputStream(FileOutputStream(this))
        entry = zin.nextEntry
        while (entry != null) {
            if (!entry.isDirectory) {
                val name = entry.name
                if (!files.contains(name)) {
                    // Each entry is rewritten with a new ZipEntry that carries only its name.
                    out.putNextEntry(ZipEntry(name))
                    len = zin.read(buf)
                    while (len > 0) {
                        out.write(buf, 0, len)
                        len = zin.read(buf)
                    }
                }
            }
            entry = zin.nextEntry
        }
        zin.close()
        out.close()
        tempFile.delete()

    }

/**
 * Entries for the classes being added are skipped first, so the freshly written versions replace
 * them without duplicate entry names, which ZipOutputStream rejects.
 */
fun File.addClasses(files: Collection<CtClass>): File =
    apply {
        val tempFile = File.createTempFile(name, null)
        tempFile.mkdirs()
        tempFile.delete()
        val renameOk = renameTo(tempFile)
        if (!renameOk) {
            runCatching {
                this.copyTo(tempFile)
            }.onFailure {
                throw RuntimeException("Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}", it)
            }
        }
        val buf = ByteArray(1024)
        var entry: ZipEntry?
        var len: Int
        val zin = ZipInputStream(FileInputStream(tempFile))
        val out = ZipOutputStream(FileOutputStream(this))
        val ctClassPaths = files.map { it.toJarPath() }
        entry = zin.nextEntry
        // iterate through the zip and write out everything except the classes we want to add.
        while (entry != null) {
            if (!entry.isDirectory) {
                val name = entry.name
                if (!ctClassPaths.contains(name)) {
                    out.putNextEntry(ZipEntry(name))
                    len = zin.read(buf)
                    while (len > 0) {
                        out.write(buf, 0, len)
                        len = zin.read(buf)
                    }
                }
            }
            entry = zin.nextEntry
        }

        // create a temp directory to write the classes from their respective [CtClass] object
        val tempDirectory = File.createTempFile(name, null)
        // createTempFile only supplies a unique path here; the file is deleted and recreated as a
        // directory.
        tempDirectory.delete()
        tempDirectory.mkdirs()
        // writeFile creates package subdirectories under the temporary root.
        files.forEach { it.writeFile(tempDirectory.absolutePath) }

        // obtain a list of the files from the temporary directory
        val filesInFolder = mutableListOf<File>()
        listFilesForFolder(tempDirectory, filesInFolder)

        // write the class files into the destination jar file
        filesInFolder.forEach { file ->
            if (!file.isDirectory) {
                val fis = FileInputStream(file)
                // Example: with root "/tmp/x1", the file "/tmp/x1/a/b/C.class" becomes entry
                // "a/b/C.class", using '/' even on Windows.
                val relativeClassPath = file.absolutePath.substring(tempDirectory.absolutePath.length + 1) // +1 to ignore the "/"
                    .replace(File.separatorChar, '/')
                out.putNextEntry(ZipEntry(relativeClassPath))
                len = fis.read(buf)
                while (len > 0) {
                    out.write(buf, 0, len)
                    len = fis.read(buf)
                }
                fis.close()
            }
        }

        // cleanup
        zin.close()
        // Closing the output stream writes the zip's central directory, so the jar is incomplete
        // until this point.
        out.close()
        tempDirectory.deleteRecursively()
        tempFile.delete()
    }

/**
 * Keeps the ".class" suffix and only swaps slashes, e.g. "a/b/C.class" becomes "a.b.C.class".
 */
fun File.getListOfClasses(): List<String> =
    mutableListOf<String>().apply {
        var entry: ZipEntry?
        val zin = ZipInputStream(FileInputStream(this@getListOfClasses))
        entry = zin.nextEntry
        while (entry != null) {
            if (!entry.isDirectory) {
                val name = entry.name
                if (name.endsWith(".class")) {
                    add(name.replace('/', '.'))
                }
            }
            entry = zin.nextEntry
        }
        zin.close()
    }

fun listFilesForFolder(
    folder: File, files: MutableList<File>
): MutableList<File> = files.apply {
    // listFiles returns null for non-directories or on I/O errors, and those cases are skipped;
    // regular files are appended to the caller's list recursively.
    folder.listFiles()?.forEach { fileEntry ->
        if (fileEntry.isDirectory) listFilesForFolder(fileEntry, files)
        else if (fileEntry.isFile) files.add(fileEntry)
    }
}

fun CtBehavior.wasAlreadyVisited(): Boolean = hasAnnotation(SNOOPED_ANNOTATION)

fun CtBehavior.markSnooped() {
    val constPool = this.methodInfo.constPool
    val annot = Annotation(SNOOPED_ANNOTATION, constPool)
    val attribute =
            methodInfo.getAttribute(AnnotationsAttribute.visibleTag) as? AnnotationsAttribute
    if (attribute != null) {
        // add the annotation to the existing annotations attached
        attribute.addAnnotation(annot)
    } else {
        // create the annotation attribute and set it to RuntimeVisibleAnnotations
        val attr = AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag)
        attr.addAnnotation(annot)
        methodInfo.addAttribute(attr)
    }
}

fun Throwable.stackTraceToString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    // printStackTrace also includes causes and suppressed exceptions; flushing ensures all of it
    // reaches the StringWriter before it is read.
    this.printStackTrace(pw)
    pw.flush()
    return sw.toString()
}
