/*
 * Checks that companion libraries present at runtime declare the same FRAMEWORK_VERSION as this
 * framework. Each listed class is looked up by reflection, and absent classes are skipped. A
 * differing version or any reflection error gives false, while a null version counts as a match.
 */
package ru.pelraro.mrgservice;

class MRGSDependenciesChecker {

    private static final String[] dependencies = new String[] {
            "ru.pelraro.mrgsdependencies.MRGSDependenciesVersion",
            "ru.pelraro.mrgs.gamecenter.MRGSGameCenterVersion"
    };

    static boolean hasSameVersion(String frameworkVersion) {
        for (String className : dependencies) {
            if (MRGSReflection.isClassExists(className)) {
                String currentVersion;
                try {
                    currentVersion = (String) MRGSReflection.getStaticField(className, "FRAMEWORK_VERSION");

                    MRGSLog.vp("MRGSDependenciesChecker checking " + className + " has version: "
                            + currentVersion + " Framework version: " + frameworkVersion);

                    if (currentVersion != null && !currentVersion.equals(frameworkVersion)) {
                        return false;
                    }
                } catch (Exception e) {
                    MRGSLog.error("Error comparing MRGService version", e);
                    return false;
                }
            }
        }

        return true;
    }
}
