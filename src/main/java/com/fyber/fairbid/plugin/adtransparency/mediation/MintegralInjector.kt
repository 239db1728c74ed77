/*
 * Adds a call to a Mintegral interceptor's pushMetadata, passing the activity instance, at the end
 * of the Mintegral rewarded-video activity's onCreate. transform checks the jar's class list for
 * that activity and loads it from the Javassist pool. It then hands a method provider and an
 * injection lambda to the inherited injectMethod, and returns the class it yields. A missing
 * class, or any exception, is logged as a warning and produces an empty list.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass

class MintegralInjector(
    logger: (String, LogLevel) -> Unit,
) : Injector(logger) {

    override val network = MediationNetwork.MINTEGRAL

    companion object {
        private const val mbRewardedVideoActivity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"

        private const val PUSH_METADATA_CALL =
            "com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.pushMetadata(this);"
    }

    override val classesToTransform = setOf(mbRewardedVideoActivity)

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // Check if the class exists in the jar
        val hasMBRewardedVideoActivity = allClassesInJar.any { it.contains(mbRewardedVideoActivity) }

        if (hasMBRewardedVideoActivity) {
            try {
                // Javassist's ClassPool.get throws NotFoundException when the pool cannot resolve
                // the name; the catch below handles it.
                val mbRewardedVideoActivityClass = pool.get(mbRewardedVideoActivity)

                // Inject pushMetadata() call at the end of onCreate()
                val onCreateResult = injectMethod(
                    cls = mbRewardedVideoActivityClass,
                    methodProvider = { clazz ->
                        val methods = clazz.getDeclaredMethods("onCreate")
                        "onCreate" to methods.firstOrNull()
                    },
                    injection = { method, _ ->
                        // Insert the method call at the end of the method body
                        method.insertAfter(PUSH_METADATA_CALL)
                        logger(
                            "$TAG - Successfully injected pushMetadata() into $mbRewardedVideoActivity.onCreate()",
                            LogLevel.INFO
                        )
                    }
                )
                // Only a non-null result from injectMethod is recorded, so a null leaves the
                // returned list empty.
                onCreateResult?.let { modifiedClasses.add(it) }
            } catch (e: Exception) {
                // Failures in lookup or injection are logged rather than rethrown, so the
                // transform continues and returns no modified classes.
                logger(
                    "$TAG - Failed to inject into $mbRewardedVideoActivity.onCreate(): ${e.message}",
                    LogLevel.WARN
                )
            }
        } else {
            logger("$TAG - Cannot inject - '$mbRewardedVideoActivity' not found in jar", LogLevel.WARN)
        }

        return modifiedClasses
    }
}
