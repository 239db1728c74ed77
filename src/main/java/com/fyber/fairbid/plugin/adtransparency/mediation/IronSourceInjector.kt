/*
 * Rewrites the bytecode of classes under com.ironsource.sdk.controller with Javassist so that web
 * ad events are reported to IronSourceInterceptor. transform scans the jar's class names. A class
 * that implements DownloadListener is treated as a web controller and goes to
 * transformWebControllerRelatedClasses. Any other class is checked for messageHandler methods by
 * transformMessageHandler. The web controller path queues edits for its nested classes and applies
 * them only once enough targets and a WebView field are found. Edited methods are marked so repeat
 * runs skip them, and fullyTransformed records whether exactly four classes changed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.atomic.AtomicBoolean
import javassist.ClassPool
import javassist.CtClass

class IronSourceInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    /**
     * Set only at the end of transform, so it reads false until a run has modified exactly four
     * classes.
     */
    private val fullyTransformed = AtomicBoolean(false)

    override val network = MediationNetwork.IRONSOURCE

    /**
     * Left empty because transform finds its targets by scanning the jar rather than by fixed
     * class names.
     */
    override val classesToTransform: Set<String> = emptySet()

    override val isNetworkFullyTransformed get() = fullyTransformed.get()

    /**
     * Just invokes the lambda, so each queued edit yields the class it touched, or null.
     */
    private fun transformOp(transform: () -> (CtClass)?): CtClass? = transform()

    private fun transformWebControllerRelatedClasses(
        tentativeWebController: CtClass,
        pool: ClassPool
    ): Set<CtClass> {
        val webViewClientCtClass = pool.getCtClass("android.webkit.WebViewClient")

        //onPageFinished and onShowInterstitialSuccess
        val transformOperations = ArrayList<(() -> CtClass?)>()
        val transformedClasses = mutableSetOf<CtClass>()

        val webViewCtClass = pool.getCtClass("android.webkit.WebView")

        // Takes the first declared field whose type subclasses WebView; if there is none, nothing
        // below is applied to this controller.
        val webViewField = tentativeWebController.declaredFields.find {
            it.type.subclassOf(webViewCtClass)
        }

        // A nested class extending WebViewClient gets a hook only in the first onPageFinished that
        // find returns. Every other nested class gets a hook in each of its
        // onShowInterstitialSuccess methods.
        tentativeWebController.nestedClasses.forEach { innerCtClass ->
            if (innerCtClass.subclassOf(webViewClientCtClass)) {
                innerCtClass.declaredMethods.find {
                    it.name == "onPageFinished"
                }?.also { method ->
                    transformOperations.add {
                        transformOp {
                            // The visited check stops a second run from inserting the same call
                            // twice; markSnooped records the edit.
                            if (!method.wasAlreadyVisited()) {
                                //onPageFinished
                                method.insertBefore(
                                    """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${innerCtClass.name}", "${method.name}", @1, @2);
                                }
                                """.trimIndent().toJavassist()
                                )
                                method.markSnooped()
                            } else {
                                logger("$TAG - the ${method.name} was already injected", LogLevel.INFO)
                            }
                            // The class is returned even when the edit was skipped, so it still
                            // counts as modified.
                            innerCtClass
                        }
                    }
                }
            } else {
                innerCtClass.declaredMethods.filter {
                    it.name == "onShowInterstitialSuccess"
                }.forEach { method ->
                    transformOperations.add {
                        transformOp {
                            if (!method.wasAlreadyVisited()) {
                                //onShowInterstitialSuccess
                                val webControllerField = innerCtClass.fields.find {
                                    // Picks the field whose type is exactly the controller class.
                                    // Its name and the WebView field name form the expression
                                    // passed as the last argument.
                                    it.type == tentativeWebController
                                }

                                method.insertBefore(
                                    """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${innerCtClass.name}", "${method.name}", @1, ${webControllerField?.name}.${webViewField?.name});
                                }
                                """.trimIndent().toJavassist()
                                )
                                method.markSnooped()
                            } else {
                                logger("$TAG - the ${method.name} was already injected", LogLevel.INFO)
                            }
                            innerCtClass
                        }
                    }
                }
            }
        }

        // Needs at least two queued edits, such as one onPageFinished and one
        // onShowInterstitialSuccess, plus a WebView field. With a single edit, an empty set is
        // returned and the controller is not counted.
        if (transformOperations.size >= 2 && webViewField != null) {
            tentativeWebController.declaredConstructors.forEach { ctConstructor ->
                if (!ctConstructor.wasAlreadyVisited()) {
                    // insertAfter places the code at the end of each constructor, after its body,
                    // to register the "FairBidBridge" interface on the WebView field.
                    ctConstructor.insertAfter(
                        """
                    {
                        this.${webViewField.name}.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                    }
                    """.trimIndent().toJavassist()
                    )

                    ctConstructor.markSnooped() //this is necessary in order to prevent multiple insertion
                }
            }
            // The controller is counted even when all its constructors were already visited.
            transformedClasses.add(tentativeWebController)
            transformOperations.forEach { transform ->
                val cc = transform.invoke()
                if (cc != null) {
                    transformedClasses.add(cc)
                }
            }
        }

        return transformedClasses
    }

    /**
     * Hooks each messageHandler method and returns the class if any method of that name exists,
     * whether or not it was visited; otherwise it returns null.
     */
    private fun transformMessageHandler(ctClass: CtClass): CtClass? {
        var isThisTheMessageHandler = false
        ctClass.declaredMethods.filter {
            it.name == "messageHandler"
        }.forEach { method ->
            if (!method.wasAlreadyVisited()) {
                method.insertBefore(
                    """
                {
                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("${ctClass.name}", "${method.name}", @1, @2);
                }
                """.trimIndent().toJavassist()
                )
                method.markSnooped()
            }
            // Set outside the visited check so that a class hooked on an earlier run still counts.
            isThisTheMessageHandler = true
        }

        return if (isThisTheMessageHandler) ctClass else null
    }

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {

        val modifiedClasses = mutableSetOf<CtClass>()

        val downloadListenerCtClass = pool.getCtClass("android.webkit.DownloadListener")

        allClassesInJar
            .filter {
                // Names are matched as dot-separated, and ".class" is stripped before the pool
                // lookup.
                it.startsWith("com.ironsource.sdk.controller")
            }
            .map {
                it.substringBefore(".class")
            }
            .forEach { className ->
                val ctClass = pool.get(className)
                // Skips classes already collected, such as a nested class that was handled through
                // its controller.
                if (!modifiedClasses.contains(ctClass)) {
                    // interfaces lists only the directly declared interfaces, so a subclass of an
                    // implementer is not treated as a controller.
                    if (ctClass.interfaces.contains(downloadListenerCtClass)) {
                        modifiedClasses.addAll(
                            transformWebControllerRelatedClasses(
                                ctClass,
                                pool
                            )
                        )
                    } else {
                        val cc = transformMessageHandler(ctClass)
                        if (cc != null) {
                            modifiedClasses.add(cc)
                        }
                    }
                }
            }

        // Any count other than four, whether three or five, logs a warning, but the modified
        // classes are still returned.
        fullyTransformed.set(modifiedClasses.size == 4)
        if (!isNetworkFullyTransformed) {
            logger("$TAG - Not all classes were transformed", LogLevel.WARN)
        }

        return modifiedClasses.toList()
    }

}
