/*
 * Builds the module list by reflection from the class names in MRGSModules.MODULES, initializes
 * each module, and then passes activity and app lifecycle calls to the modules in list order.
 * initModules must run first; until then the list is empty and the lifecycle methods do nothing. A
 * module whose init returns false or throws stays in the list and still receives every lifecycle
 * call.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class MRGSModulesManager {

    private List<MRGSModule> mrgsModules = new ArrayList<>();

    void initModules(MRGService mrgService, Bundle options, Bundle sdkParams){
        // Only a call that finds the list empty does any work, so later calls do nothing. If no
        // module class was found, the list stays empty and the next call tries again.
        if (mrgsModules.isEmpty()) {
            mrgsModules = createModules();
            for (MRGSModule module: mrgsModules) {
                try {
                    if (!module.init(mrgService, options, sdkParams)) {
                        MRGSLog.v("Can not init module "+ module.getName() +"!!!");
                        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                        continue;
                    }
                    MRGSLog.d(String.format("MRGS Initialization Module %s (%s)",
                            module.getName(),
                            module.getVersionString()));
                } catch (Throwable e) {
                    // A thrown error is only logged before the loop moves on to the next module.
                    // Unlike a false result, it is not reported to the integration check.
                    MRGSLog.v("Can not init module "+ module.getName() +" : " + e.getMessage());
                }
            }
        }
    }

    // will create only existing modules
    private List<MRGSModule> createModules(){
        ArrayList<MRGSModule> mrgsModules = new ArrayList<>(MRGSModules.MODULES.length);
        for (String moduleClass: MRGSModules.MODULES) {
            // Names in MODULES are relative to this package. A module is added only if its class
            // exists and reflection returns a non-null instance.
            final String fullClassName = "ru.pelraro.mrgservice." + moduleClass;
            if (MRGSReflection.isClassExists(fullClassName)){
                MRGSReflection.Instance instance  = MRGSReflection.createInstance(fullClassName);
                if (instance != null && instance.getOriginalInstance() != null) {
                    mrgsModules.add((MRGSModule) instance.getOriginalInstance());
                }
            }
        }
        return mrgsModules;
    }

    List<MRGSModule> getModules() {
        return mrgsModules;
    }

    void onStart(Activity activity) {
        for (MRGSModule module: mrgsModules){
            module.onStart(activity);
        }
    }

    void onStop(Activity activity) {
        for (MRGSModule module: mrgsModules){
            module.onStop(activity);
        }
    }

    void onAppStart(Activity activity) {
        for (MRGSModule module: mrgsModules){
            module.onAppStart(activity);
        }
    }

    void onAppStop(Activity activity) {
        for (MRGSModule module: mrgsModules){
            module.onAppStop(activity);
        }
    }
}
