package com.calreren.sdk.infra;

import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.media.StringUtils;

import java.util.Stack;

public class NavigationStack implements Lifecycle {
    private static final String TAG = NavigationStack.class.getSimpleName();

    private static NavigationStack instance = null;

    private Stack<CompositeKey> stack;

    private NavigationStack() {
        // private so users will be forced to use getInstance
        stack = new Stack<>();
    }

    public static NavigationStack getInstance() {
        if (instance == null) {
            synchronized (NavigationStack.class) {
                instance = new NavigationStack();
            }
        }
        return instance;
    }

    /**
     * Push an entry onto the stack unless it is already on top. If the entry is found further
     * down the stack, everything above it is popped instead.
     *
     * @param key composite key
     */
    public final void pushEntry(CompositeKey key) {
        CompositeKey top = peek();
        //noinspection SimplifiableIfStatement
        if (key == null || key.matches(top)) {
            return;
        }

        // search for the new id anywhere in the stack and if so, pop to it
        int popToLevel = -1;
        int stackSize = stack.size();
        // Searches from the bottom, so the lowest matching entry wins.
        for (int level = 0; level < stackSize; level++) {
            if (stack.get(level).matches(key)) {
                popToLevel = level;
                break;
            }
        }

        if (popToLevel >= 0) {
            // Pops down to the match and leaves it on top. For example, pushing B onto [A,B,C]
            // gives [A,B].
            for (int i = stackSize - 1; i > popToLevel; i--) {
                pop();
            }
        } else {
            stack.push(key);
        }
    }

    public final void setRoot(String id, String contentKey) {
        stack.clear();
        stack.add(CompositeKey.of(id, contentKey));
    }

    @Override
    public final void onAppCreated() {
        // rebuild the stack of screen IDs from the persisted composite string
        String serialized = AppSettings.getInstance().getSceneStack();
        stack.clear();

        if (StringUtils.isNotEmpty(serialized)) {
            // The format is "id,contentKey" entries joined by "::::", with [JGONULL] standing for
            // a null content key. Entries are replayed through pushEntry, so repeats collapse.
            String[] entries = serialized.split("::::");
            if (entries.length > 0) {
                for (String entry : entries) {
                    String[] keys = entry.split(",");
                    String second = null;
                    if (keys.length > 1 && !keys[1].equals("[JGONULL]")) {
                        second = keys[1];
                    }
                    pushEntry(CompositeKey.of(keys[0], second));
                }
            }
        }
    }

    @Override
    public final void onResume() {

    }

    @Override
    public final void onActivityCreated() {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onReset() {
        stack.clear();
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onTrimMemory() {

    }

    @Override
    public final void onDestroy() {

    }

    public final String serialize() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (CompositeKey key : stack) {
            // Entries with a null id are left out, so they do not survive a save and restore.
            if (key.getFirst() != null) {
                if (i > 0) {
                    sb.append("::::");
                }
                String second = key.getSecond();
                sb.append(key.getFirst()).append(',').append(second == null ? "[JGONULL]" : second);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Return the top valid element of the stack, removing invalid elements along the way (i.e.
     * screen has gone away) or null if there are none remaining. This is used to present the next
     * screen after reset or initial startup.
     *
     * @return top valid element or null
     */
    final CompositeKey peekValidEntry() {
        CompositeKey result = null;

        while (stack.size() > 0) {
            CompositeKey top = stack.peek();

            if (top != null) {
                String sceneId = top.getFirst();
                SceneTemplate scene = CalrerenCore.getInstance().settings.getScene(sceneId);
                if (scene != null) {
                    result = top;
                    break;
                }
            }

            // The bottom entry is never removed, even when it is invalid. In that case the method
            // returns null.
            if (stack.size() == 1) {
                break;
            } else {
                stack.pop();
            }
        }

        return result;
    }

    public final void clear() {
        stack.clear();
    }

    /**
     * Keeps only the bottom entry and returns it, or null if the stack is empty.
     */
    public final CompositeKey takeFirst() {
        CompositeKey first;
        if (stack.size() == 0) {
            first = null;
        } else {
            first = stack.firstElement();
        }
        stack.clear();
        pushEntry(first);
        return first;
    }

    public final int size() {
        return stack == null ? 0 : stack.size();
    }

    public final CompositeKey pop() {
        return stack == null || stack.size() == 0 ? null : stack.pop();
    }

    public final CompositeKey peek() {
        return stack == null || stack.size() == 0 ? null : stack.peek();
    }
}
