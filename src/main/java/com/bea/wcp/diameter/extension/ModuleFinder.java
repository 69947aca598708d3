/*
 * Registry of ModuleEnvironment instances keyed by their module name. Registering a second
 * environment with the same name replaces the first.
 */
package com.bea.wcp.diameter.extension;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class ModuleFinder {

  private final Map<String, ModuleEnvironment> modules = new HashMap<String, ModuleEnvironment>();

  void register(ModuleEnvironment moduleEnv){
    modules.put(moduleEnv.getModuleName(), moduleEnv);
  }

  ModuleEnvironment getModuleEnvironment(String moduleName){
    return modules.get(moduleName);
  }

  void clear(String moduleName){
    modules.remove(moduleName);
  }

  Collection<ModuleEnvironment> getModuleEnvironments(){
    // Returns the map's live value view, not a copy.
    return modules.values();
  }

}
