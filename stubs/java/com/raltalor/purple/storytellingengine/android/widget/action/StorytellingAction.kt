// Stand-in for the storytelling engine's widget actions (the engine is not available here):
// only the actions and members the reader uses, written from its calls.
package com.raltalor.purple.storytellingengine.android.widget.action

/** An action a page's widget fires (a tap on a link, for instance). */
sealed class StorytellingAction

/** Opens another page of the issue. */
data class STOpenPageAction(val pageId: String) : StorytellingAction()

/** Opens a URL (an action URL, or a web address). */
data class STOpenUrlAction(
    val url: String,
    val isOpenExternally: Boolean = false,
    val isAllowOpenExternally: Boolean = true,
    val isImmersiveMode: Boolean = false
) : StorytellingAction()

/** Opens a web address in the app or outside it. */
data class STOpenWebUrlAction(
    val url: String,
    val target: Target = Target.URL,
    val mode: Mode = Mode.EMBEDDED,
    val isShowTitleBar: Boolean = true,
    val isShowAppLogo: Boolean = false,
    val isShowStatusBar: Boolean = true,
    val isShowNavigation: Boolean = true
) : StorytellingAction() {
    enum class Target { MODAL_OR_PURPLE, URL }
    enum class Mode { MODAL, EMBEDDED }
}

/** Dispatches an action URL that names an artefact. */
data class STOpenArtefactAction(val actionUrl: String) : StorytellingAction()

/** Opens a file of the package (or a URI) in the app or outside it. */
data class STOpenFileAction(
    val url: String,
    val target: Target = Target.FILE,
    val mode: Mode = Mode.EMBEDDED,
    val isShowTitleBar: Boolean = true,
    val isShowAppLogo: Boolean = false,
    val isShowStatusBar: Boolean = true,
    val isShowNavigation: Boolean = true
) : StorytellingAction() {
    enum class Target { MODAL_OR_PURPLE, FILE }
    enum class Mode { MODAL, EMBEDDED }
}
