package java.lang;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * This class is the superclass for all exceptions, except
 * <code>RuntimeException</code> and its subclasses, which may not require a
 * <code>throws</code> declaration.
 * 
 * @see Error
 * @see RuntimeException
 */
public class Exception extends Throwable {

    private static final long serialVersionUID = -3387516993124229948L;

    /**
     * Array of weak references to the classes on the stack. The first entry
     * is the element where the throwable was created
     */
    private transient Reference<Class<?>>[] classContext = null;

    /**
     * Creates an Exception without detail message.
     */
    public Exception() {
        initClassContext();
    }

    /**
     * Creates an Exeption with a detail message.
     * 
     * @param detailMessage the detail message of this Exception.
     */
    public Exception(String detailMessage) {
        super(detailMessage);
        initClassContext();
    }

    /**
     * Creates an Exception with the specified detail message and cause.
     *
     * @param detailMessage the detail message for this Exception.
     * @param throwable the cause for this Exception.
     */
    public Exception(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        initClassContext();
    }

    /**
     * Creates an Exception with the specified cause.
     *
     * @param throwable the cause for this Exception.
     */
    public Exception(Throwable throwable) {
        super(throwable);
        initClassContext();
    }

    /**
     * @param detailMessage Message
     * @param cause Throwable
     * @param enableSuppression enable suppression
     * @param writableStackTrace writable stack trace
     */
    protected Exception(String detailMessage, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(detailMessage, cause, enableSuppression, writableStackTrace);
        initClassContext();
    }

    /**
     * Returns an array of Class objects representing the classes on the stack
     * when this Throwable was created. Element 0 is the Class that created
     * this Throwable; classes that are no longer reachable appear as Object.
     *
     * @return Class[] for this Throwable's stack frame's Classes, or null if
     *         they could not be determined
     */
    public Class[] getClassContext() {
        Class<?>[] context = null;
        // classContext is also null after deserialization, since the field is transient.
        if (classContext != null) {
            context = new Class[classContext.length];
            for (int i = 0; i < classContext.length; i++) {
                Class<?> c = classContext[i].get();
                // Cleared references become Object.class, so there is still one entry per recorded
                // frame.
                context[i] = (c == null) ? Object.class : c;
            }
        }
        return context;
    }

    private void initClassContext() {
        // No SecurityManagerEx, or a null context, leaves classContext null.
        SecurityManagerEx sm = SecurityManagerEx.getInstance();
        Class[] context = (sm == null) ? null : sm.getThrowableContext(this);
        if (context != null) {
            // Weak references let these classes be unloaded while the exception is still held.
            classContext = new Reference[context.length];
            for (int i = 0; i < context.length; i++) {
                classContext[i] = new WeakReference(context[i]);
            }
        }
    }
    
    
    private static class SecurityManagerEx extends SecurityManager {
        private static SecurityManagerEx sm;
        // The thread creating sm, so that an exception thrown while creating it does not try again.
        private static Thread creator;

        public static SecurityManagerEx getInstance() {
            if (sm == null && creator != Thread.currentThread()) {
                creator = Thread.currentThread();
                try {
                    sm = new SecurityManagerEx();
                } catch (SecurityException e) {
                    // An installed security manager denied it; sm stays null until it allows it.
                } finally {
                    creator = null;
                }
            }
            return sm;
        }

        public Class[] getThrowableContext(Throwable t) {
            try {
                Class[] context = getClassContext();
                int callerCount = 0;
                // Scans from the outermost frame toward the newest and stops at the first frame of
                // the throwable's runtime class. This leaves out the constructor chain and the
                // frames above it. If that class is never on the stack, the index drops below zero
                // and the catch returns null.
                while (context[context.length - 1 - callerCount] != t.getClass()) {
                    callerCount++;
                }
                Class[] callers = new Class[callerCount];
                // Keeps those outermost frames in stack order, so element 0 is the frame just
                // outside the throwable's class, which is its creator.
                System.arraycopy(context, context.length - callerCount, callers, 0, callerCount);
                return callers;
            } catch (Exception e) {
                return null;
            }
        }
    }    
}
