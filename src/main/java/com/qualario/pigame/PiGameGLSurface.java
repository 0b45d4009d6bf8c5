/*
 * Hosts the game's OpenGL view: it picks an EGL configuration with 8-bit colour and a depth
 * buffer, attaches a PiGameRenderer, and turns Android touch and key input into calls on static
 * native methods. Touch events become finger down, up or motion calls per pointer id. The menu key
 * is forwarded as a press and a release, while back moves the activity's task to the background.
 * Focus changes go to the activity's online system, and the renderer is flagged when an offer wall
 * has been launched. The activity's lifecycle calls are relayed to the view and the renderer.
 */
package com.qualario.pigame;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class PiGameGLSurface extends GLSurfaceView {

    /**
     * Owning activity, used to move its task to the back and to reach its online system on focus
     * changes.
     */
    private PiGame m_Context;
    /**
     * Renderer created in the constructor; package-visible, and also driven by
     * RequestReloadHardwareResources, onDestroy and focus changes.
     */
    PiGameRenderer m_Renderer;

    private static native void nativeFingerDown(float x, float y, int id);

    private static native void nativeFingerUp(float x, float y, int id);

    private static native void nativeFingerMotion(float x, float y, int id);

    private static native void nativeSleep(int ms);

    private static native void nativeMenuEvent(int down);

    public PiGameGLSurface(PiGame context) {
        super(context);
        setDebugFlags(0);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Must be set before setRenderer below, as GLSurfaceView only accepts a config chooser
        // before the renderer is attached.
        setEGLConfigChooser(
                new EGLConfigChooser() {

                    // Tries a 24-bit depth buffer, then 16-bit, then 32-bit, then any configuration.
                    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                        EGLConfig retConfig = null;
                        int attribs[] = {
                                EGL10.EGL_RED_SIZE, 8,
                                EGL10.EGL_GREEN_SIZE, 8,
                                EGL10.EGL_BLUE_SIZE, 8,
                                EGL10.EGL_ALPHA_SIZE, 0,
                                EGL10.EGL_DEPTH_SIZE, 24,
                                EGL10.EGL_STENCIL_SIZE, 0,
                                EGL10.EGL_NONE
                        };
                        int[] value = new int[1];
                        EGLConfig[] configs = new EGLConfig[1];
                        int numConfigs = 1;
                        // With a config array of one slot, value[0] receives how many
                        // configurations matched and were returned, so 1 means configs[0] holds a
                        // match; a device without a 24-bit depth buffer gets 0 here and moves on
                        // to the 16-bit request.
                        egl.eglChooseConfig(display, attribs, configs, numConfigs, value);
                        if (value[0] == 1) {
                            retConfig = configs[0];
                        } else {
                            attribs = new int[]{
                                    EGL10.EGL_RED_SIZE, 8,
                                    EGL10.EGL_GREEN_SIZE, 8,
                                    EGL10.EGL_BLUE_SIZE, 8,
                                    EGL10.EGL_ALPHA_SIZE, 0,
                                    EGL10.EGL_DEPTH_SIZE, 16,
                                    EGL10.EGL_STENCIL_SIZE, 0,
                                    EGL10.EGL_NONE
                            };
                            value = new int[1];
                            configs = new EGLConfig[1];
                            numConfigs = 1;
                            egl.eglChooseConfig(display, attribs, configs, numConfigs, value);
                            if (value[0] == 1) {
                                retConfig = configs[0];
                            } else {
                                attribs = new int[]{
                                        EGL10.EGL_RED_SIZE, 8,
                                        EGL10.EGL_GREEN_SIZE, 8,
                                        EGL10.EGL_BLUE_SIZE, 8,
                                        EGL10.EGL_ALPHA_SIZE, 0,
                                        EGL10.EGL_DEPTH_SIZE, 32,
                                        EGL10.EGL_STENCIL_SIZE, 0,
                                        EGL10.EGL_NONE
                                };
                                value = new int[1];
                                configs = new EGLConfig[1];
                                numConfigs = 1;
                                egl.eglChooseConfig(display, attribs, configs, numConfigs, value);
                                if (value[0] == 1) {
                                    retConfig = configs[0];
                                } else {
                                    // An attribute list holding only EGL_NONE sets no requirement,
                                    // so any configuration the display offers can match.
                                    attribs = new int[]{
                                            EGL10.EGL_NONE
                                    };
                                    value = new int[1];
                                    configs = new EGLConfig[1];
                                    numConfigs = 1;
                                    egl.eglChooseConfig(display, attribs, configs, numConfigs, value);
                                    if (value[0] == 1) {
                                        retConfig = configs[0];
                                    } else {
                                        Log.e("PiGame", "No valid GL configuratiosn found");
                                        retConfig = configs[0];
                                    }
                                }
                            }
                        }
                        return retConfig;
                    }

                }
        );

        // Requests a 32-bit RGBA surface to go with the 8-bit colour channels asked of EGL.
        getHolder().setFormat(PixelFormat.RGBA_8888);

        m_Renderer = new PiGameRenderer(context);
        // setRenderer starts the render thread, so it comes after the config chooser and surface
        // format are set.
        setRenderer(m_Renderer);

        m_Context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();

				/* Ugliness required to continue to support API level 4,
                   while having no hard dependencies on the newer APIs. */
        boolean actionDown = false;
        boolean actionUp = false;
        boolean actionMove = false;
        boolean actionPointerUp = false;
        // Only the action bits are compared here; the pointer index bits are read separately
        // below. CANCEL, MOVE and OUTSIDE set no flag, so every pointer in those events is
        // reported as motion.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                actionDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                actionUp = true;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // actionMove marks an extra pointer going down, and is handled as a finger down
                // for that one pointer.
                actionMove = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                actionPointerUp = true;
                break;
            default:
                break;
        }

        // Build.VERSION.SDK is the API level as a string; level 5 is where pointer counts, pointer
        // ids and indexed coordinates become available.
        if ( Integer.parseInt(Build.VERSION.SDK) >= 5 ) {
            // Index of the pointer that changed, taken from the action bits; a second finger
            // touching gives ACTION_POINTER_DOWN with index 1 here.
            int cur = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent. ACTION_POINTER_ID_SHIFT;
            int c = e.getPointerCount();
            for (int i = 0; i < c; ++i) {
                // The pointer id, not the index, goes to native code, since indices can shift as
                // other fingers lift while ids stay with a finger.
                int id = e.getPointerId(i);
                float x = e.getX(i);
                float y = e.getY(i);

                // ACTION_DOWN and ACTION_UP apply to every pointer, while the pointer down and
                // pointer up actions apply only to the pointer whose index equals cur.
                if ((actionDown == true) || (cur == i && actionMove == true)) {
                    nativeFingerDown(x, y, id);
                }
                else if ((actionUp == true) || (cur == i && actionPointerUp == true)) {
                    nativeFingerUp(x, y, id);
                }
                else {
                    nativeFingerMotion(x, y, id);
                }
            }

        }
        else {
            // Older API - just assume single touch, "slide" finger to make it move
            if ((actionDown == true) || (actionMove == true)) {
                nativeFingerDown(e.getX(), e.getY(), 0);
            }
            else if ((actionUp == true) || (actionPointerUp == true)) {
                nativeFingerUp(e.getX(), e.getY(), 0);
            }
            else {
                nativeFingerMotion(e.getX(), e.getY(), 0);
            }
        }

        // Every touch event is consumed, whether or not it led to a native call.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        boolean retValue = false;

        // Repeat count 0 lets only the first press of a held key through, so native code sees one
        // press per hold.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            retValue = true;
            nativeMenuEvent(1);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            retValue = true;
            // The back key sends the task to the background instead of being passed on to the
            // default key handling.
            m_Context.moveTaskToBack(true);
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retValue = false;

        // The menu release is forwarded as 0, matching the 1 sent for the press in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            retValue = true;
            nativeMenuEvent(0);
        } else {
            retValue = super.onKeyUp(keyCode, event);
        }

        return retValue;
    }

    @Override
    public void onPause() {
        // Only delegates; GLSurfaceView pauses its render thread here, and onResume below resumes
        // it.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Without an online system, focus changes get no handling beyond the view's own.
        if (m_Context.m_onlineSystem != null) {
            // The offer wall state is read and the renderer flagged before the focus change is
            // forwarded to the online system.
            if (m_Context.m_onlineSystem.HasOfferWallBeenLaunched() == true) {
                m_Renderer.m_NeedToSendReturnFromOfferWallEvent = true;
            }

            m_Context.m_onlineSystem.OnWindowFocusChanged(hasFocus);
        }
    }

    public void RequestReloadHardwareResources() {
        m_Renderer.RequestReloadHardwareResources();
    }

    public void onDestroy() {
        // Guards against a missing renderer before forwarding destruction to it.
        if (m_Renderer != null) {
            m_Renderer.onDestroy();
        }
    }

}
