package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.TpnMappings
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import java.net.URLClassLoader
import javassist.ClassPool
import javassist.expr.ExprEditor
import javassist.expr.FieldAccess
import javassist.expr.MethodCall

/**
 * The stand-in jars that the build makes from stubs/, copied to a work folder and run through
 * InjectionCommonProcess the way the plugin's Transform joins it.
 */
class StubJars(private val workDir: File) {

    private val stubsDir = File("target/stubs")
    val outputDir = File(workDir, "out").apply { mkdirs() }
    val logs = mutableListOf<Pair<String, LogLevel>>()

    /** Every network's Maven entry, as the plugin collects them while dependencies resolve. */
    val tpnInfoCollector = TpnInfoCollector().apply {
        TpnMappings.packageToTpn.forEach { (coordinate, network) ->
            val (group, artifact) = coordinate.split(":")
            val version = stubsDir.list()!!.single { it.matches(Regex("${Regex.escape(artifact)}-\\d.*\\.jar")) }
                .removePrefix("$artifact-").removeSuffix(".jar")
            addTpnInfo(network, TpnInfoCollector.TpnInfo(group, artifact, version))
        }
    }

    /** A copy of the stand-in jar named [name], without ".jar". */
    fun jar(name: String): File = File(stubsDir, "$name.jar").copyTo(File(workDir, "$name.jar"), overwrite = true)

    val runtimeJar by lazy { jar("adtransparency-runtime-1.0") }

    fun process(failIfInjectionProblemWithNetwork: String = "", failIfInjectionProblem: Boolean = false) =
        InjectionCommonProcess(
            tpnInfoCollector, "adTransparency", "1.0.0", "2.2.2", "4.4.1",
            failIfInjectionProblemWithNetwork, failIfInjectionProblem
        ) { message, logLevel -> logs += message to logLevel }

    fun pool(vararg jars: File) = ClassPool(true).apply {
        (jars.toList() + runtimeJar).forEach { appendClassPath(it.absolutePath) }
    }

    /** Runs [process] over [input] and returns the jar copied to the output folder. */
    fun run(process: InjectionCommonProcess, input: File, pool: ClassPool = pool(input)): File {
        process.processInput(input, pool, File::shouldProcess, { it }, File::getMediationNetwork) {
            it.copyTo(File(outputDir, it.name), overwrite = true).absolutePath
        }
        return File(outputDir, input.name)
    }

    /** A class loader over the output jar and the runtime stand-in, to run rewritten code. */
    fun loader(jar: File) = URLClassLoader(arrayOf(jar.toURI().toURL(), runtimeJar.toURI().toURL()), javaClass.classLoader)

    /** The calls that the runtime stand-in's interceptor [name] recorded in [loader]. */
    @Suppress("UNCHECKED_CAST")
    fun recorded(loader: ClassLoader, name: String): List<List<Any?>> {
        val interceptor = loader.loadClass("com.fyber.fairbid.adtransparency.interceptors.$name").getField("INSTANCE").get(null)
        return interceptor.javaClass.getField("calls").get(interceptor) as List<List<Any?>>
    }

    /**
     * The calls, as "Class.method", and the instance fields read by the methods named [methodName]
     * of [className] in [jar], leaving out the Logger calls of the injected code's try/catch.
     */
    fun callsIn(jar: File, className: String, methodName: String): List<String> {
        val calls = mutableListOf<String>()
        val ctClass = pool(jar)[className]
        (ctClass.declaredBehaviors.filter { it.methodInfo.name == methodName }).forEach {
            it.instrument(object : ExprEditor() {
                override fun edit(m: MethodCall) {
                    if (m.className != "com.fyber.fairbid.internal.Logger") {
                        calls += "${m.className.substringAfterLast('.')}.${m.methodName}"
                    }
                }

                override fun edit(f: FieldAccess) {
                    if (f.isReader && !f.isStatic) calls += f.fieldName
                }
            })
        }
        return calls
    }
}

fun ClassLoader.construct(className: String, vararg arguments: Any?): Any =
    loadClass(className).constructors.first { it.parameterCount == arguments.size }.newInstance(*arguments)
