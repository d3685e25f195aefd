// Stand-in for GeckoView (not served by any registry here): a browsing session that renders nothing, keeps its history
// and reports each load through the delegates set on it.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private GeckoRuntime runtime;
    private boolean active = true;
    private final PanZoomController panZoomController = new PanZoomController(this);
    private final SessionTextInput textInput = new SessionTextInput(this);
    private ContentDelegate contentDelegate;
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;
    private ContentBlocking.Delegate contentBlockingDelegate;
    private MediaDelegate mediaDelegate;
    private PromptDelegate promptDelegate;

    /**
     * Opening an already open session just replaces its runtime here, whereas GeckoView throws
     * IllegalStateException.
     */
    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Each call gives a fresh display and none is ever released, whereas GeckoView allows one
     * acquired display per session and throws on a second acquire.
     */
    public GeckoDisplay acquireDisplay() {
        return new GeckoDisplay();
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    /**
     * The content, content-blocking, media and prompt delegates are only stored and nothing here
     * calls them, so no title, fullscreen, blocking, media or prompt event ever arrives, unlike in
     * GeckoView.
     */
    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setContentBlockingDelegate(ContentBlocking.Delegate delegate) {
        contentBlockingDelegate = delegate;
    }

    public void setMediaDelegate(MediaDelegate delegate) {
        mediaDelegate = delegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void loadUri(String uri) {
        GeckoResult<AllowOrDeny> answer = navigationDelegate == null ? null : navigationDelegate.onLoadRequest(this,
                new NavigationDelegate.LoadRequest(uri, index < 0 ? null : history.get(index),
                        NavigationDelegate.TARGET_WINDOW_CURRENT, false));
        if (answer == null) {
            commit(uri);
        } else {
            answer.accept(value -> {
                if (value != AllowOrDeny.DENY) {
                    commit(uri);
                }
            });
        }
    }

    public void goBack() {
        if (index > 0) {
            index--;
            load();
        }
    }

    public void goForward() {
        if (index < history.size() - 1) {
            index++;
            load();
        }
    }

    private void commit(String uri) {
        // A new load drops the entries ahead of the current one.
        history.subList(index + 1, history.size()).clear();
        history.add(uri);
        index++;
        load();
    }

    /**
     * All callbacks of a load fire synchronously inside loadUri, goBack or goForward. Every load
     * reaches progress 100 and succeeds, and security is judged by an https: prefix alone.
     * GeckoView reports these later from the engine, can fail a load and checks the certificate.
     */
    private void load() {
        String uri = history.get(index);
        if (progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
        }
        if (navigationDelegate != null) {
            navigationDelegate.onLocationChange(this, uri);
            navigationDelegate.onCanGoBack(this, index > 0);
            navigationDelegate.onCanGoForward(this, index < history.size() - 1);
        }
        if (progressDelegate != null) {
            progressDelegate.onSecurityChange(this, new ProgressDelegate.SecurityInformation(uri.startsWith("https:")));
            progressDelegate.onProgressChange(this, 100);
            progressDelegate.onPageStop(this, true);
        }
    }

    public interface ContentDelegate {
        void onTitleChange(GeckoSession session, String title);

        void onFullScreen(GeckoSession session, boolean fullScreen);
    }

    public interface ProgressDelegate {
        class SecurityInformation {
            public final boolean isSecure;

            public SecurityInformation(boolean isSecure) {
                this.isSecure = isSecure;
            }
        }

        void onPageStart(GeckoSession session, String url);

        void onPageStop(GeckoSession session, boolean success);

        void onProgressChange(GeckoSession session, int progress);

        void onSecurityChange(GeckoSession session, SecurityInformation securityInfo);
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;

        class LoadRequest {
            public final String uri;
            public final String triggerUri;
            public final int target;
            public final boolean isRedirect;

            public LoadRequest(String uri, String triggerUri, int target, boolean isRedirect) {
                this.uri = uri;
                this.triggerUri = triggerUri;
                this.target = target;
                this.isRedirect = isRedirect;
            }
        }

        void onLocationChange(GeckoSession session, String url);

        void onCanGoBack(GeckoSession session, boolean canGoBack);

        void onCanGoForward(GeckoSession session, boolean canGoForward);

        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);
    }

    public interface MediaDelegate {
        void onMediaAdd(GeckoSession session, MediaElement element);

        void onMediaRemove(GeckoSession session, MediaElement element);
    }

    public interface TextInputDelegate {
        void showSoftInput(GeckoSession session);

        void hideSoftInput(GeckoSession session);

        void updateSelection(GeckoSession session, int selStart, int selEnd, int compositionStart, int compositionEnd);
    }

    public interface PromptDelegate {
        interface AlertCallback {
            void dismiss();

            boolean hasCheckbox();

            String getCheckboxMessage();

            boolean getCheckboxValue();
        }

        interface ButtonCallback extends AlertCallback {
            void confirm(int button);
        }

        interface TextCallback extends AlertCallback {
            void confirm(String text);
        }

        interface AuthCallback extends AlertCallback {
            void confirm(String password);

            void confirm(String username, String password);
        }

        interface ChoiceCallback extends AlertCallback {
            void confirm(String id);

            void confirm(String[] ids);
        }

        interface FileCallback extends AlertCallback {
            void confirm(Context context, Uri uri);
        }

        class AuthOptions {
            public final int flags;
            public final String uri;
            public final int level;
            public final String username;
            public final String password;

            public AuthOptions(int flags, String uri, int level, String username, String password) {
                this.flags = flags;
                this.uri = uri;
                this.level = level;
                this.username = username;
                this.password = password;
            }
        }

        class Choice {
            public final String id;
            public final String label;
            public final Choice[] items;
            public final boolean disabled;
            public final boolean selected;
            public final boolean separator;

            public Choice(String id, String label, Choice[] items, boolean disabled, boolean selected, boolean separator) {
                this.id = id;
                this.label = label;
                this.items = items;
                this.disabled = disabled;
                this.selected = selected;
                this.separator = separator;
            }
        }

        void onAlert(GeckoSession session, String title, String msg, AlertCallback callback);

        void onButtonPrompt(GeckoSession session, String title, String msg, String[] btnMsg, ButtonCallback callback);

        void onTextPrompt(GeckoSession session, String title, String msg, String value, TextCallback callback);

        void onAuthPrompt(GeckoSession session, String title, String msg, AuthOptions options, AuthCallback callback);

        void onChoicePrompt(GeckoSession session, String title, String msg, int type, Choice[] choices,
                            ChoiceCallback callback);

        void onColorPrompt(GeckoSession session, String title, String value, TextCallback callback);

        void onDateTimePrompt(GeckoSession session, String title, int type, String value, String min, String max,
                              TextCallback callback);

        void onFilePrompt(GeckoSession session, String title, int type, String[] mimeTypes, FileCallback callback);

        GeckoResult<AllowOrDeny> onPopupRequest(GeckoSession session, String targetUri);
    }
}
