/*
 * Hooks the injection into the Android build as a non-incremental Transform over the class files
 * of the project, its subprojects and external libraries. transform() first empties the outputs
 * and builds one Javassist ClassPool over the boot classpath and every jar and directory input. It
 * then hands each jar to InjectionCommonProcess, which picks the jar's network with the
 * shouldProcess and getMediationNetwork helpers and calls back here to copy the jar to its output;
 * directories are copied unchanged. Once every input is copied, the process writes the
 * InjectionStatus class into a project-scoped directory output, and only then checks the final
 * status, so a failure comes after all outputs are written.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.AdTransparencyExtension
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import javassist.ClassPool
import javassist.bytecode.ClassFile
import org.gradle.api.Project

/**
 * Runs InjectionCommonProcess over the app's jars, copies every input to its output and writes
 * the InjectionStatus class.
 */
class AdTransparencyTransform(
    private val project: Project,
    private val android: BaseExtension,
    private val settings: AdTransparencyExtension,
    private val tpnInfoCollector: TpnInfoCollector
) : Transform() {

    override fun getName() = "adTransparency"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> =
        mutableSetOf(QualifiedContent.DefaultContentType.CLASSES)

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    override fun isIncremental() = false

    /**
     * Listing both settings as parameter inputs makes Gradle treat a change to either one as a
     * reason to run the transform again instead of reusing earlier outputs.
     */
    override fun getParameterInputs(): MutableMap<String, Any> = mutableMapOf(
        "failIfInjectionProblem" to settings.failIfInjectionProblem,
        "failIfInjectionProblemWithNetwork" to settings.failIfInjectionProblemWithNetwork
    )

    override fun transform(transformInvocation: TransformInvocation) {
        val outputProvider = transformInvocation.outputProvider
        // The transform is not incremental, so each run starts from empty outputs and rewrites
        // them all.
        outputProvider.deleteAll()

        // The pool is filled with every input before any jar is processed, so injected code can
        // refer to classes in other jars; the tests show that injection fails when the runtime
        // classes are missing from the pool.
        val pool = ClassPool(true)
        android.bootClasspath.forEach { pool.appendClassPath(it.absolutePath) }
        transformInvocation.inputs.forEach { input ->
            input.jarInputs.forEach { pool.appendClassPath(it.file.absolutePath) }
            input.directoryInputs.forEach { pool.appendClassPath(it.file.absolutePath) }
        }

        // The Android Gradle plugin version is read by reflection from the builder's Version
        // class; the process stores it in the generated status class in sanitized form.
        val agpVersion = Class.forName("com.android.builder.model.Version")
            .getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String
        val process = InjectionCommonProcess(
            tpnInfoCollector,
            name,
            javaClass.`package`.implementationVersion ?: "unknown",
            agpVersion,
            project.gradle.gradleVersion,
            settings.failIfInjectionProblemWithNetwork,
            settings.failIfInjectionProblem
        ) { message, logLevel -> project.logger.log(logLevel, message) }

        transformInvocation.inputs.forEach { input ->
            input.jarInputs.forEach { jarInput ->
                process.processInput(
                    jarInput,
                    pool,
                    JarInput::shouldProcess,
                    { it.file },
                    JarInput::getMediationNetwork
                ) {
                    // Returns the destination path to the process after copying the jar's current
                    // file there.
                    val destination = outputProvider.getContentLocation(it.name, it.contentTypes, it.scopes, Format.JAR)
                    it.file.copyTo(destination, overwrite = true)
                    destination.absolutePath
                }
            }
            input.directoryInputs.forEach {
                val destination = outputProvider.getContentLocation(it.name, it.contentTypes, it.scopes, Format.DIRECTORY)
                it.file.copyRecursively(destination, overwrite = true)
            }
        }

        // Called after every jar, so the generated class reflects what each network's injector did
        // across the whole build.
        process.generateControllingClass(pool) { ctClass, className ->
            val destination = outputProvider.getContentLocation(
                className, inputTypes, mutableSetOf(QualifiedContent.Scope.PROJECT), Format.DIRECTORY
            )
            // The dx of Android Gradle plugin 2.x reads class files up to Java 7.
            ctClass.classFile.majorVersion = ClassFile.JAVA_7
            // writeFile puts the class under its package folders inside the destination directory.
            ctClass.writeFile(destination.absolutePath)
            project.logger.log(LogLevel.INFO, "$name - $className written to $destination")
        }
        // This may throw InjectionException, depending on the settings, after all outputs and the
        // status class are already on disk.
        process.checkInjectionFinalStatus()
    }
}
