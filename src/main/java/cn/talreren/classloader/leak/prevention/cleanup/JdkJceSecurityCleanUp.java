/*
 * Runs the shared map cleanup on three static fields of JceSecurity in a fixed order:
 * codeBaseCacheRef, then verificationResults, then verifyingProviders, each call going through
 * doCleanUp.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;

public class JdkJceSecurityCleanUp implements ClassLoaderPreMortemCleanUp{


    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        String className = "javax.crypto.JceSecurity";
        String codeBaseCacheRefFieldName = "codeBaseCacheRef";
        String verificationResultsFieldName = "verificationResults";
        String verifyingProvidersFieldName = "verifyingProviders";
        doCleanUp(preventor, className, codeBaseCacheRefFieldName);
        doCleanUp(preventor, className, verificationResultsFieldName);
        doCleanUp(preventor, className, verifyingProvidersFieldName);
    }

    /**
     * Each field is handled in its own try, so an exception on one is logged at info with its
     * message and the next field is still processed; nothing is rethrown to the preventor.
     */
    private void doCleanUp(ClassLoaderLeakPreventor preventor, String className, String fieldName) {
        String callerClassName = this.getClass().getSimpleName();
        try {
            CleanUpUtils.cleanUpMap(callerClassName, preventor, className, fieldName);
        } catch (Exception e) {
            LogUtils.info(callerClassName, "cleanup " + fieldName + " exception." + e.getMessage());
        }
    }

}
