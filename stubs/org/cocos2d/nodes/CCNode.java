// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/** Scene-graph node: children kept sorted by z, actions and scheduled selectors stepped by the director. */
public class CCNode {
    private final List<CCNode> children = new ArrayList<CCNode>();
    private final List<CCAction> actions = new ArrayList<CCAction>();
    private final List<Timer> timers = new ArrayList<Timer>();
    private CCNode parent;
    int z;
    private int tag;
    private CGPoint position = CGPoint.ccp(0, 0), anchor = CGPoint.ccp(0, 0);
    private CGSize size = new CGSize(0, 0);
    private float scaleX = 1, scaleY = 1, rotation;
    private boolean visible = true;

    private static class Timer {
        Method method;
        float interval, elapsed;
    }

    protected CCNode() {}

    public static CCNode node() { return new CCNode(); }

    public void addChild(CCNode child) { addChild(child, child.z); }

    public void addChild(CCNode child, int z, int tag) { child.tag = tag; addChild(child, z); }

    public void addChild(CCNode child, int z) {
        child.parent = this;
        child.z = z;
        int i = 0;
        while (i < children.size() && children.get(i).z <= z) i++;
        children.add(i, child);
    }

    public void reorderChild(CCNode child, int z) {
        if (children.remove(child)) addChild(child, z);
    }

    public CCNode getChildByTag(int tag) {
        for (CCNode c : children) if (c.tag == tag) return c;
        return null;
    }

    public List<CCNode> getChildren() { return children; }

    public void removeFromParentAndCleanup(boolean cleanup) {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
        if (cleanup) cleanup();
    }

    public void removeAllChildren(boolean cleanup) {
        for (CCNode c : new ArrayList<CCNode>(children)) {
            c.parent = null;
            if (cleanup) c.cleanup();
        }
        children.clear();
    }

    public void removeSelf() { removeFromParentAndCleanup(true); }

    /** Stops the actions and schedules of this node and its subtree. */
    void cleanup() {
        actions.clear();
        timers.clear();
        for (CCNode c : children) c.cleanup();
    }

    public void setTag(int t) { tag = t; }

    public int getTag() { return tag; }

    public void setPosition(float x, float y) { position = CGPoint.ccp(x, y); }

    public void setPosition(CGPoint p) { setPosition(p.x, p.y); }

    public CGPoint getPosition() { return position; }

    public void setAnchorPoint(float x, float y) { anchor = CGPoint.ccp(x, y); }

    public void setScale(float s) { scaleX = scaleY = s; }

    public void setScaleX(float s) { scaleX = s; }

    public float getScale() { return scaleX; }

    public void setRotation(float r) { rotation = r; }

    public float getRotation() { return rotation; }

    public void setVisible(boolean v) { visible = v; }

    public void setContentSize(CGSize s) { size = new CGSize(s.width, s.height); }

    public CGSize getContentSize() { return size; }

    /** Scaled content size placed by position and anchor point (rotation ignored). */
    public CGRect getBoundingBox() {
        float w = size.width * scaleX, h = size.height * scaleY;
        return CGRect.make(position.x - anchor.x * w, position.y - anchor.y * h, w, h);
    }

    /**
     * Actions start at once, even on a node not yet in a running scene; the engine holds them
     * paused until the node enters one.
     */
    public void runAction(CCAction action) {
        action.start(this);
        actions.add(action);
    }

    /** Calls this node's public method selector(float dt) every interval seconds. */
    public void schedule(String selector, float interval) {
        Timer t = new Timer();
        try {
            t.method = getClass().getMethod(selector, float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no public method " + selector + "(float)", e);
        }
        t.interval = interval;
        timers.add(t);
    }

    /** One frame: advances actions, then fires due selectors (over copies: callbacks may clean up). */
    void step(float dt) {
        for (CCAction a : new ArrayList<CCAction>(actions))
            if (actions.contains(a) && a.step(dt) >= 0) actions.remove(a);
        for (Timer t : new ArrayList<Timer>(timers)) {
            if (!timers.contains(t)) continue;
            t.elapsed += dt;
            if (t.elapsed < t.interval) continue;
            float e = t.elapsed;
            t.elapsed = 0;
            try {
                t.method.invoke(this, e);
            } catch (Exception x) {
                throw new RuntimeException(t.method.getName(), x instanceof InvocationTargetException ? x.getCause() : x);
            }
        }
    }
}
