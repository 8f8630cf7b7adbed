/*
 * Keeps one AnimationSet per view that holds every running effect on it (fade, background and
 * border color, bounds, position, rotation, scale), records in a bit mask which kinds are active,
 * and caches whether any child changes the matrix or the bounds. The static create methods build
 * an effect, optionally starting from the current value of the running effect of that kind or from
 * the view. The static addAnimation sets the timing and the interpolator, reuses or creates the
 * view's set, and adds the effect, replacing any running effect of the same class. While an effect
 * runs, the static set methods store new values on the set instead of the view, and the remove
 * methods take the effect out, apply the stored value and return its native handle. For alpha,
 * rotation and scale, useNativeAnimations chooses whether the static value lives in constant
 * animations inside the set or on the View's own properties.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import app.animation.BackgroundColorAnimation;
import app.animation.BorderColorAnimation;
import app.animation.BoundsAnimation;
import app.animation.PendingAnimation;
import app.animation.AnimationEffect;
import app.animation.PositionAnimation;
import app.animation.RotateAnimation2;
import app.mobile.ui.animation.ScaleAnimation2;
import app.animation.FadeAnimation;

import java.util.List;

public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {
    /**
     * When true, static alpha, rotation and scale are held as constant animations (alphaAnimation,
     * rotateAnimation, scaleAnimation) inside the set. When false they stay on the View's
     * properties and are moved into the saved fields while an animation of that type runs.
     */
    public static boolean useNativeAnimations = UIView.isPreLollipop;
    /**
     * These are shared, stateless interpolator instances that every animation configured by the
     * static addAnimation reuses. They are selected by interpolatorType 0 to 3.
     */
    public static LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * The static addAnimation uses this one for any interpolatorType outside 0 to 3.
     */
    public static SmoothStepInterpolator smoothStepInterpolator = new SmoothStepInterpolator();

    // Piecewise linear curve sampled at 21 evenly spaced points.
    public static class SmoothStepInterpolator implements Interpolator {
        /**
         * There are 21 samples, so sample i sits at t = i / 20. The first and last samples are 0
         * and 1, so both ends of the animation map exactly.
         */
        public static float CURVE[] = new float[] {
                0.0000f, 0.0329f, 0.0947f, 0.1854f, 0.2952f, 0.4084f, 0.5132f, 0.6047f, 0.6824f,
                0.7478f, 0.8023f, 0.8477f, 0.8852f, 0.9159f, 0.9407f, 0.9604f, 0.9756f, 0.9867f,
                0.9943f, 0.9986f, 1.0000f,
        };
        
        @Override
        public float getInterpolation(float t) {
            // The clamp at 1 is required: at t = 1 the index would be 20, and CURVE[index + 1]
            // would read past the end of the array.
            if (t >= 1.0f)
                return CURVE[CURVE.length - 1];
            if (t < 0.0f)
                return CURVE[0];
            
            // Example: t = 0.525 gives value 10.5, index 10 and s 0.5. The result is then the
            // midpoint of CURVE[10] and CURVE[11], (0.8023 + 0.8477) / 2 = 0.825.
            float value = t * (CURVE.length - 1);
            int index = (int) Math.floor(value);
            
            float s = value - index;
            return CURVE[index] * (1 - s) + CURVE[index + 1] * s;
        }
    }

    /**
     * The methods cast this to View for property access, so it must also be a View.
     */
    public IView view;

    /**
     * These hold the static alpha, rotation and scale while a non-native animation of that type
     * runs. The setters write here instead of to the View while the matching flag bit is set, and
     * applyAlpha, applyRotation and applyScale write the values back.
     */
    public float savedAlpha;
    public float savedRotation;
    public float savedScaleX;
    public float savedScaleY;
    /**
     * This is the target position that setPosition stores while a position animation runs.
     * removePositionAnimation applies it.
     */
    public float positionX;
    public float positionY;

    /**
     * These are the target bounds that setBounds stores while a bounds animation runs.
     * removeBoundsAnimation applies them.
     */
    public float boundsLeft;
    public float boundsTop;
    public float boundsRight;
    public float boundsBottom;

    /**
     * These are the colors that setBackgroundColor and setBorderColor store while the matching
     * color animation runs. They are restored on removal.
     */
    public int savedBackgroundColor;
    public int savedBorderColor;

    /**
     * These are constant animations whose start and end values are equal, so the set keeps
     * applying a static value. setAlpha, setRotation and setScale assign them only when
     * useNativeAnimations is true. Null means the property is at its neutral value.
     */
    public FadeAnimation alphaAnimation;
    public RotateAnimation2 rotateAnimation;
    public ScaleAnimation2 scaleAnimation;

    public PendingAnimation frameAnimation;

    // Low byte: active animation types. 0x2000/0x200/0x100 mark the cached results
    // in 0x400/0x1000/0x800 as stale.
    public int flags;

    /**
     * These are scratch objects reused by createBoundsAnimation and createPositionAnimation. Their
     * values are copied into locals right after each fill.
     */
    public static RectF tmpBounds = new RectF();
    public static PointF tmpPoint = new PointF();

    /**
     * Returns the view's AnimationSet, replacing any other kind of animation on the view. A new
     * set is attached and started, and a set that has ended is started again.
     */
    public static AnimationSet getOrCreateSet(View view) {
        Animation anim = view.getAnimation();
        if (!(anim instanceof AnimationSet)) {
            anim = new AnimationSet((IView) view);
            view.setAnimation(anim);
            anim.start();
        } else if (anim.hasEnded()) {
            anim.start();
        }
        return (AnimationSet) anim;
    }

    public AnimationSet(IView view) {
        // Passing false keeps each child's own interpolator instead of sharing the set's.
        super(false);
        this.view = view;
    }

    /**
     * The flag test skips the scan when no animation of that type is active. The match is on the
     * exact class, so a subclass instance is not found, and the first match in list order is
     * returned.
     */
    public Animation findAnimation(int type, Class<? extends Animation> clazz) {
        if ((flags & type) != 0) {
            for (Animation animation : getAnimations()) {
                if (clazz.equals(animation.getClass()))
                    return animation;
            }
        }
        return null;
    }

    @Override
    public boolean getFillAfter() {
        // Fill-after is reported while any type bit in the low byte is set, so the set's
        // transformation stays applied after its own time ends as long as an effect is active.
        return (flags & 0xff) != 0;
    }

    public boolean isNotAnimating() {
        return (flags & 0xff) == 0;
    }

    /**
     * Starting a second animation of a class that is already running replaces the first one. The
     * replaced animation is reported as not completed (finish with false).
     */
    @Override
    public void addAnimation(Animation a) {
        if (a == null)
            return;

        // Each added animation must implement AnimationEffect. Its type is the flag bit that this
        // class pairs with each class: 1 fade, 2 background color, 4 border color, 8 bounds, 16
        // position, 32 rotation, 64 scale.
        int type = ((AnimationEffect) a).getType();
        Class<?> aclazz = a.getClass();

        // Replacement runs before flags |= type below. removeAnimation clears the type bit, and
        // the later OR sets it again for the new animation. Only the first animation of the same
        // class is replaced.
        if ((flags & type) != 0) {
            for (Animation anim : getAnimations()) {
                if (aclazz.equals(anim.getClass())) {
                    removeAnimation(anim);
                    ((AnimationEffect) anim).finish(this, false);
                    break;
                }
            }
        }

        // Only one of alpha, rotation or scale is checked, in that order. The live View value is
        // moved into the saved field and reset to neutral, so the animated transformation is not
        // stacked on top of it.
        if (!useNativeAnimations) {
            if ((type & 1) != 0) {
                savedAlpha = ((View) view).getAlpha();
                ((View) view).setAlpha(1.0f);
            } else if ((type & 32) != 0) {
                savedRotation = ((View) view).getRotation();
                ((View) view).setRotation(0.0f);
            } else if ((type & 64) != 0) {
                savedScaleX = ((View) view).getScaleX();
                savedScaleY = ((View) view).getScaleY();
                ((View) view).setScaleX(1.0f);
                ((View) view).setScaleY(1.0f);
            }
        }

        // The type bit is set before super.addAnimation so that findAnimation can see the new
        // child at once.
        flags |= type;
        super.addAnimation(a);
        
        // A child is checked only when the matching cache bit (1024, 4096 or 2048) is clear. If it
        // is already set, another contributor cannot change the cached true answer, so no rescan
        // is marked.
        if ((flags & 1024) == 0 && a.willChangeTransformationMatrix())
            flags |= 0x2000;
        if ((flags & 4096) == 0 && a.willChangeBounds())
            flags |= 512;
        if ((flags & 2048) == 0 && ((AnimationEffect) a).willChangeAppearance())
            flags |= 256;

        // This attaches the set to the view when the static addAnimation has just created it, or
        // when another animation has taken its place on the view.
        if (view.getAnimation() != this)
            view.setAnimation(this);
        // Only the child is started here; the set itself is not restarted.
        a.start();
    }

    /**
     * This detaches the animation without calling finish; callers that need it call finish
     * themselves.
     */
    public void removeAnimation(Animation a) {
        if (a == null)
            return;

        // Clearing the listener detaches the animation from this set's onAnimationEnd callback.
        a.setAnimationListener(null);

        getAnimations().remove(a);
        // addAnimation relies on the type bit being cleared here when it replaces an animation of
        // the same class.
        flags &= ~(((AnimationEffect) a).getType());

        // This is the reverse of the add check. A cached true answer may have come from the
        // removed child, so the cache is marked stale only when it is set and the child
        // contributed. A cached false cannot turn true by a removal.
        if ((flags & 1024) == 1024 && a.willChangeTransformationMatrix())
            flags |= 0x2000;
        if ((flags & 4096) == 4096 && a.willChangeBounds())
            flags |= 512;
        if ((flags & 2048) == 2048 && ((AnimationEffect) a).willChangeAppearance())
            flags |= 256;
    }

    /**
     * In native mode this adds the constant fade back to the set, and does nothing when
     * alphaAnimation is null because addAnimation ignores null. Otherwise it writes the stored
     * savedAlpha back to the View.
     */
    public void applyAlpha() {
        if (useNativeAnimations) {
            addAnimation(alphaAnimation);
        } else {
            ((View) view).setAlpha(savedAlpha);
        }
    }

    /**
     * Same as applyAlpha, for rotateAnimation and savedRotation.
     */
    public void applyRotation() {
        if (useNativeAnimations) {
            addAnimation(rotateAnimation);
        } else {
            ((View) view).setRotation(savedRotation);
        }
    }

    @SuppressLint("NewApi")
    public void applyScale() {
        // Same as applyAlpha, for scaleAnimation and both stored scale axes.
        if (useNativeAnimations) {
            addAnimation(scaleAnimation);
        } else {
            ((View) view).setScaleX(savedScaleX);
            ((View) view).setScaleY(savedScaleY);
        }
    }

    @Override
    public void cancel() {
        // Only transient effects are cancelled; constant animations survive.
        if ((flags & 0xff) != 0) {
            boolean alphaCancelled = false;
            boolean scaleCancelled = false;
            boolean rotationCancelled = false;

            List<Animation> animations = getAnimations();
            // The loop walks backwards because removeAnimation removes from this same list, so
            // indices below i stay valid.
            for (int i = animations.size() - 1; i >= 0; i--) {
                Animation animation = animations.get(i);
                // Constant animations are recognized by identity and left in place.
                if (animation == alphaAnimation) {
                    alphaCancelled = true;
                } else if (animation == rotateAnimation) {
                    rotationCancelled = true;
                } else if (animation == scaleAnimation) {
                    scaleCancelled = true;
                } else {
                    removeAnimation(animation);
                    ((AnimationEffect) animation).finish(this, false);
                }
            }

            // Constant animations that were not in the list are added back, and null fields are
            // skipped by addAnimation. Example: a running transient fade plus the constant
            // rotation, with alphaAnimation and scaleAnimation null. The fade is removed and
            // finished with false, and the rotation stays. Both null adds do nothing, and one
            // animation remains.
            if (!alphaCancelled) {
                addAnimation(alphaAnimation);
            }
            if (!rotationCancelled) {
                addAnimation(rotateAnimation);
            }
            if (!scaleCancelled) {
                addAnimation(scaleAnimation);
            }

            // While any constant animation remains, the set stays on the view; only an empty set
            // is cleared.
            if (animations.size() != 0)
                return;
        }

        ((View) view).clearAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * This fires for children whose listener is this set, which the static addAnimation sets. A
     * natural end finishes with true, while replacement and cancel pass false.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        removeAnimation(animation);
        ((AnimationEffect) animation).finish(this, true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Answers from the 1024 cache bit and rescans the children only when 0x2000 marks that cache as
     * stale. The rescan clears both bits and sets 1024 again on the first child that reports true.
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        boolean result = false;
        if ((flags & 0x2000) != 0) {
            flags &= ~0x2000;
            flags &= ~1024;

            List<Animation> animations = getAnimations();
            for (int i = 0, c = animations.size(); i < c; i++) {
                Animation anim = animations.get(i);

                if (anim.willChangeTransformationMatrix()) {
                    flags |= 1024;
                    break;
                }
            }
        }

        if ((flags & 1024) == 1024)
            result = true;

        return result;
    }

    /**
     * This mirrors willChangeTransformationMatrix, using 512 as the stale mark and 4096 as the
     * cached answer. Example: flags 0x208 (bounds bit 8 plus 512) with one child that reports
     * true. The rescan clears 512 and 4096, sets 4096 and returns true, and later calls skip the
     * scan until 512 is set again.
     */
    @Override
    public boolean willChangeBounds() {
        boolean result = false;

        if ((flags & 512) != 0) {
            flags &= ~512;
            flags &= ~4096;

            List<Animation> animations = getAnimations();
            for (int i = 0, c = animations.size(); i < c; i++) {
                Animation anim = animations.get(i);

                if (anim.willChangeBounds()) {
                    flags |= 4096;
                    break;
                }
            }
        }

        if ((flags & 4096) == 4096)
            result = true;

        return result;
    }

    /**
     * With from set, the start value comes first from the running fade's currentAlpha, then from
     * the constant fade's. If there is neither, non-native mode reads the View's alpha, and native
     * mode keeps the passed fromAlpha. With from clear, fromAlpha is used as given.
     */
    @SuppressLint("NewApi")
    @Keep
    public static Animation createAlphaAnimation(boolean from, float fromAlpha, float toAlpha, View view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            if (set != null) {
                FadeAnimation anim = (FadeAnimation) set.findAnimation(1, FadeAnimation.class);
                if (anim == null)
                    anim = set.alphaAnimation;
                if (anim != null) {
                    fromAlpha = anim.currentAlpha;
                } else if (!useNativeAnimations) {
                    fromAlpha = view.getAlpha();
                }
            } else if (!useNativeAnimations){
                fromAlpha = view.getAlpha();
            }
        }

        return new FadeAnimation(fromAlpha, toAlpha);
    }

    @SuppressLint("NewApi")
    public static void setAlpha(View view, float alpha) {
        if (useNativeAnimations) {
            // In native mode, an alpha of 1 is the neutral value and drops the constant fade
            // instead of storing it.
            AnimationSet set = getOrCreateSet(view);
            if (alpha == 1.0f) {
                if (set.alphaAnimation != null) {
                    Animation anim = set.findAnimation(1, FadeAnimation.class);
                    if (anim == set.alphaAnimation)
                        set.removeAnimation(set.alphaAnimation);
                    set.alphaAnimation = null;
                }
            } else {
                // Example: setAlpha(v, 0.5f) with no fade running creates FadeAnimation(0.5). Bit
                // 1 is clear, so applyAlpha adds it and sets the bit. A later setAlpha(v, 0.8f)
                // rewrites from, to and current to 0.8 and restarts the fade; since bit 1 is now
                // set, it is not added a second time.
                if (set.alphaAnimation == null) {
                    set.alphaAnimation = new FadeAnimation(alpha);
                } else {
                    set.alphaAnimation.fromAlpha = alpha;
                    set.alphaAnimation.toAlpha = alpha;
                    set.alphaAnimation.currentAlpha = alpha;
                    set.alphaAnimation.start();
                }
                if ((set.flags & 1) == 0)
                    set.applyAlpha();
            }
        } else {
            AnimationSet set = (AnimationSet) view.getAnimation();
            // In non-native mode, while any fade runs the value goes into savedAlpha. It reaches
            // the View when removeAlphaAnimation calls applyAlpha.
            if (set != null && ((set.flags & 1) != 0)) {
                set.savedAlpha = alpha;
            } else {
                // On API 24-25 the parent switches to a hardware layer when a child reaches past the screen edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && alpha < 1f) {
                    final ViewGroup viewGroup = (ViewGroup) view.getParent();
                    // The layer switch happens at most once per parent. It is skipped once the
                    // parent's layer type is no longer none, and the scan stops at the first child
                    // past either edge. Example: with a screen width of 1080, a child at x 1000
                    // with width 100 reaches 1100, which is at least 1080.
                    if (viewGroup != null && viewGroup.getLayerType() == View.LAYER_TYPE_NONE) {
                        int count = viewGroup.getChildCount();
                        int coords[] = new int[2];
                        int screenSize = Utils.getScreenSize().x;
                        for (int index = count - 1; index >= 0; index--) {
                            View child = viewGroup.getChildAt(index);
                            child.getLocationOnScreen(coords);
                            if (coords[0] < 0 || coords[0] + child.getWidth() >= screenSize) {
                                viewGroup.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                break;
                            }
                        }
                    }
                }
                view.setAlpha(alpha);
            }
        }
    }

    /**
     * The start value is found in the same order as createAlphaAnimation: the running rotation's
     * currentAngle, then the constant rotation's, then the View's rotation in non-native mode.
     */
    @SuppressLint("NewApi")
    @Keep
    public static Animation createRotateAnimation(boolean from, float fromDegrees, float toDegrees, View view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            if (set != null) {
                RotateAnimation2 anim = (RotateAnimation2) set.findAnimation(32, RotateAnimation2.class);
                if (anim == null) {
                    anim = set.rotateAnimation;
                }
                if (anim != null) {
                    fromDegrees = anim.currentAngle;
                } else if (!useNativeAnimations) {
                    fromDegrees = view.getRotation();
                }
            } else if (!useNativeAnimations) {
                fromDegrees = view.getRotation();
            }
        }
        return new RotateAnimation2((IView) view, fromDegrees, toDegrees);
    }

    /**
     * Angle 0 is the neutral value and drops the constant rotation; the other branches mirror
     * setAlpha.
     */
    @SuppressLint("NewApi")
    public static void setRotation(View view, float angle) {
        if (useNativeAnimations) {
            AnimationSet set = getOrCreateSet(view);
            if (angle == 0f) {
                if (set.rotateAnimation != null) {
                    Animation anim = set.findAnimation(32, RotateAnimation2.class);
                    if (anim == set.rotateAnimation)
                        set.removeAnimation(set.rotateAnimation);
                    set.rotateAnimation = null;
                }
            } else {
                if (set.rotateAnimation == null) {
                    set.rotateAnimation = new RotateAnimation2((IView) view, angle);
                } else {
                    set.rotateAnimation.startAngle = angle;
                    set.rotateAnimation.endAngle = angle;
                    set.rotateAnimation.currentAngle = angle;
                    set.rotateAnimation.start();
                }
                if ((set.flags & 32) == 0)
                    set.applyRotation();
            }
        } else {
            AnimationSet set = (AnimationSet) view.getAnimation();
            if (set != null && ((set.flags & 32) != 0)) {
                set.savedRotation = angle;
            } else {
                view.setRotation(angle);
            }
        }
    }

    /**
     * Both axes are always taken from one source, in the same order as createAlphaAnimation: the
     * running scale, the constant scale, then the View's scale in non-native mode.
     */
    @SuppressLint("NewApi")
    @Keep
    public static Animation createScaleAnimation(boolean from, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY, View view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            if (set != null) {
                ScaleAnimation2 anim = (ScaleAnimation2) set.findAnimation(64, ScaleAnimation2.class);
                if (anim == null) {
                    anim = set.scaleAnimation;
                }
                if (anim != null) {
                    fromScaleX = anim.currentScaleX;
                    fromScaleY = anim.currentScaleY;
                } else if (!useNativeAnimations) {
                    fromScaleX = view.getScaleX();
                    fromScaleY = view.getScaleY();
                }
            } else if (!useNativeAnimations) {
                fromScaleX = view.getScaleX();
                fromScaleY = view.getScaleY();
            }
        }
        return new ScaleAnimation2((IView) view, fromScaleX, toScaleX, fromScaleY, toScaleY);
    }

    /**
     * Only a scale of 1 on both axes drops the constant scale; the other branches mirror
     * setAlpha.
     */
    @SuppressLint("NewApi")
    public static void setScale(View view, float scaleX, float scaleY) {
        if (useNativeAnimations) {
            AnimationSet set = getOrCreateSet(view);
            if (scaleX == 1f && scaleY == 1f) {
                if (set.scaleAnimation != null) {
                    Animation anim = set.findAnimation(64, ScaleAnimation2.class);
                    if (anim == set.scaleAnimation)
                        set.removeAnimation(set.scaleAnimation);
                    set.scaleAnimation = null;
                }
            } else {
                if (set.scaleAnimation == null) {
                    set.scaleAnimation = new ScaleAnimation2((IView) view, scaleX, scaleY);
                } else {
                    set.scaleAnimation.startScaleX = scaleX;
                    set.scaleAnimation.endScaleX = scaleX;
                    set.scaleAnimation.currentScaleX = scaleX;
                    set.scaleAnimation.startScaleY = scaleY;
                    set.scaleAnimation.endScaleY = scaleY;
                    set.scaleAnimation.currentScaleY = scaleY;
                    set.scaleAnimation.start();
                }
                if ((set.flags & 64) == 0)
                    set.applyScale();
            }
        } else {
            AnimationSet set = (AnimationSet) view.getAnimation();
            if (set != null && ((set.flags & 64) != 0)) {
                set.savedScaleX = scaleX;
                set.savedScaleY = scaleY;
            } else {
                view.setScaleX(scaleX);
                view.setScaleY(scaleY);
            }
        }
    }

    /**
     * Removes a running fade other than the constant one and restores the static alpha. Returns
     * the removed animation's native handle, or 0 when there is no set, no fade runs or the fade
     * found is the constant one.
     */
    @Keep
    public static long removeAlphaAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            FadeAnimation anim = (FadeAnimation) set.findAnimation(1, FadeAnimation.class);
            if (anim != null && anim != set.alphaAnimation) {
                set.removeAnimation(anim);
                set.applyAlpha();
                return anim.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Same as removeAlphaAnimation, for rotation bit 32. The constant rotation is never removed
     * here, and applyRotation restores the static angle.
     */
    @Keep
    public static long removeRotateAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            RotateAnimation2 anim = (RotateAnimation2) set.findAnimation(32, RotateAnimation2.class);
            if (anim != null && anim != set.rotateAnimation) {
                set.removeAnimation(anim);
                set.applyRotation();
                return anim.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Same as removeAlphaAnimation, for scale bit 64. applyScale restores the static scale on both
     * axes.
     */
    @Keep
    public static long removeScaleAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            ScaleAnimation2 anim = (ScaleAnimation2) set.findAnimation(64, ScaleAnimation2.class);
            if (anim != null && anim != set.scaleAnimation) {
                set.removeAnimation(anim);
                set.applyScale();
                return anim.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Configures a created effect and adds it to the view's set. An existing set is reused;
     * otherwise a new one is made.
     */
    @Keep
    public static void addAnimation(IView view, Animation a, long duration, long startOffset, int repeat, boolean reverse, int interpolatorType, long handle) {
        Animation old = view.getAnimation();
        boolean hasSet = old instanceof AnimationSet;

        ((AnimationEffect) a).setNativeHandle(handle);
        a.setDuration(duration);
        a.setStartOffset(startOffset);
        // Example: repeat -1 gives INFINITE, and repeat 2 plays the animation three times in all,
        // since Android counts repeats after the first run. With reverse set, each repeat runs in
        // the opposite direction.
        a.setRepeatCount(repeat < 0 ? Animation.INFINITE : repeat);
        a.setRepeatMode(reverse ? Animation.REVERSE : Animation.RESTART);

        Interpolator interpolator;
        switch (interpolatorType) {
            case 0:
                interpolator = linearInterpolator;
                break;
            case 1:
                interpolator = accelerateInterpolator;
                break;
            case 2:
                interpolator = decelerateInterpolator;
                break;
            case 3:
                interpolator = accelerateDecelerateInterpolator;
                break;
            default:
                interpolator = smoothStepInterpolator;
                break;
        }
        a.setInterpolator(interpolator);

        // A set that is already on the view is reused so that the new effect joins the running
        // ones. A new set is attached by the instance addAnimation, because view.getAnimation() is
        // not yet that set.
        AnimationSet aset = hasSet ? (AnimationSet) old : new AnimationSet(view);
        // The listener is set before adding the effect so that its natural end reaches this set's
        // onAnimationEnd.
        a.setAnimationListener(aset);
        aset.addAnimation(a);
    }

    /**
     * While a bounds animation runs, the target bounds are stored rather than applied, and
     * removeBoundsAnimation writes them later. When the running animation has no start offset, its
     * current frame is written to the view first.
     */
    public static void setBounds(View view, float left, float top, float right, float bottom) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && ((set.flags & 8) != 0)) {
            BoundsAnimation anim = (BoundsAnimation) set.findAnimation(8, BoundsAnimation.class);
            if (anim.getStartOffset() == 0)
                ((IView) view).setBounds(anim.currentLeft, anim.currentTop, anim.currentRight, anim.currentBottom);
            set.boundsLeft = left;
            set.boundsTop = top;
            set.boundsRight = right;
            set.boundsBottom = bottom;
        } else {
            ((IView) view).setBounds(left, top, right, bottom);
        }
    }

    /**
     * With from set, the start edges come from the running bounds animation's current frame, or
     * from the view's bounds when none runs.
     */
    @Keep
    public static Animation createBoundsAnimation(boolean from, float leftFrom, float topFrom, float rightFrom, float bottomFrom, float leftTo, float topTo, float rightTo, float bottomTo, IView view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            BoundsAnimation anim;
            if (set != null && (anim = (BoundsAnimation) set.findAnimation(8, BoundsAnimation.class)) != null) {
                leftFrom = anim.currentLeft;
                topFrom = anim.currentTop;
                rightFrom = anim.currentRight;
                bottomFrom = anim.currentBottom;
            } else {
                view.getBounds(tmpBounds);
                leftFrom = tmpBounds.left;
                topFrom = tmpBounds.top;
                rightFrom = tmpBounds.right;
                bottomFrom = tmpBounds.bottom;
            }
        }
        return new BoundsAnimation(leftFrom, topFrom, rightFrom, bottomFrom, leftTo, topTo, rightTo, bottomTo, view);
    }

    /**
     * Applies the bounds stored by setBounds after removal. Returns the native handle, or 0 when
     * no bounds animation is running.
     */
    @Keep
    public static long removeBoundsAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            BoundsAnimation anim = (BoundsAnimation) set.findAnimation(8, BoundsAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setBounds(set.boundsLeft, set.boundsTop, set.boundsRight, set.boundsBottom);
                return anim.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Same deferral as setBounds, for the position and bit 16.
     */
    public static void setPosition(View view, float x, float y) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && ((set.flags & 16) != 0)) {
            PositionAnimation anim = (PositionAnimation) set.findAnimation(16, PositionAnimation.class);
            if (anim.getStartOffset() == 0)
                ((IView) view).setPosition(anim.currentX, anim.currentY);
            set.positionX = x;
            set.positionY = y;
        } else {
            ((IView) view).setPosition(x, y);
        }
    }

    /**
     * The parameters interleave the axes: left from and to, then top from and to. With from set,
     * the start comes from the running position animation's current point, or from the view's
     * position.
     */
    @Keep
    public static Animation createPositionAnimation(boolean from, float leftFrom, float leftTo, float topFrom, float topTo, IView view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            PositionAnimation anim;
            if (set != null && (anim = (PositionAnimation) set.findAnimation(16, PositionAnimation.class)) != null) {
                leftFrom = anim.currentX;
                topFrom = anim.currentY;
            } else {
                view.getPosition(tmpPoint);
                leftFrom = tmpPoint.x;
                topFrom = tmpPoint.y;
            }
        }
        return new PositionAnimation(leftFrom, leftTo, topFrom, topTo, view);
    }

    /**
     * Applies the position stored by setPosition. Returns 0 when no position animation is
     * running.
     */
    @Keep
    public static long removePositionAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            PositionAnimation anim = (PositionAnimation) set.findAnimation(16, PositionAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setPosition(set.positionX, set.positionY);
                return anim.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * There is no constant color animation. With from set, the start is the running animation's
     * currentColor (bit 2), or the view's background color when none runs.
     */
    @Keep
    public static Animation createBackgroundColorAnimation(boolean from, int fromColor, int toColor, IView view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            BackgroundColorAnimation anim;
            if (set != null && (anim = (BackgroundColorAnimation) set.findAnimation(2, BackgroundColorAnimation.class)) != null) {
                fromColor = anim.currentColor;
            } else {
                fromColor = view.getBackgroundColor();
            }
        }
        return new BackgroundColorAnimation(fromColor, toColor, view);
    }

    /**
     * Same deferral as setBounds; the color is applied by removeBackgroundColorAnimation.
     */
    public static void setBackgroundColor(View view, int color) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && ((set.flags & 2) != 0)) {
            BackgroundColorAnimation anim = (BackgroundColorAnimation) set.findAnimation(2, BackgroundColorAnimation.class);
            if (anim.getStartOffset() == 0)
                ((IView) view).setBackgroundColor(anim.currentColor);
            set.savedBackgroundColor = color;
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Restores the color saved by setBackgroundColor after removal. Returns 0 when no background
     * color animation is running.
     */
    @Keep
    public static long removeBackgroundColorAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            BackgroundColorAnimation anim = (BackgroundColorAnimation) set.findAnimation(2, BackgroundColorAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setBackgroundColor(set.savedBackgroundColor);
                return anim.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Same as createBackgroundColorAnimation, for the border color and bit 4.
     */
    @Keep
    public static Animation createBorderColorAnimation(boolean from, int fromColor, int toColor, IView view) {
        if (from) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            BorderColorAnimation anim;
            if (set != null && (anim = (BorderColorAnimation) set.findAnimation(4, BorderColorAnimation.class)) != null) {
                fromColor = anim.currentColor;
            } else {
                fromColor = view.getBorderColor();
            }
        }
        return new BorderColorAnimation(fromColor, toColor, view);
    }

    /**
     * Same deferral as setBackgroundColor, for the border color.
     */
    public static void setBorderColor(View view, int color) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && ((set.flags & 4) != 0)) {
            BorderColorAnimation anim = (BorderColorAnimation) set.findAnimation(4, BorderColorAnimation.class);
            if (anim.getStartOffset() == 0)
                ((IView) view).setBorderColor(anim.currentColor);
            set.savedBorderColor = color;
        } else {
            ((IView) view).setBorderColor(color);
        }
    }

    /**
     * Restores the color saved by setBorderColor. Returns 0 when no border color animation is
     * running.
     */
    @Keep
    public static long removeBorderColorAnimation(IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            BorderColorAnimation anim = (BorderColorAnimation) set.findAnimation(4, BorderColorAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setBorderColor(set.savedBorderColor);
                return anim.nativeHandle;
            }
        }
        return 0;
    }
}
