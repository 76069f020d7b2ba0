// Stand-in for the tax base library kd.taxc.bdtaxr: base of a declare-template "code get value" cell plug-in;
// context holds the report's current cell values (cell key -> value).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCodeGetValueBasePlugin {
    protected Context context = new Context();

    public abstract String query(Map<String, Object> param);

    /** The engine fills the context with the report's cell values before it calls query. */
    public Context getContext() {
        return context;
    }

    public static class Context {
        private final Map<String, String> data = new HashMap<>();

        public Map<String, String> getData() {
            return data;
        }
    }
}
