// Stand-in for the scripting engine (not available here): the pages' scripts do not run; it only
// keeps which page's script context is active, as the reader sets it.
package scripting.engine.android.runtime.api

/** The scripting engine: runs the scripts of the active page's context. */
class ScriptEngine {
    var activeContext: ScriptContext? = null
        private set

    fun setActiveContext(context: ScriptContext?) {
        activeContext = context
    }
}

/** The script context of one page. */
class ScriptContext(val pageId: String?)
