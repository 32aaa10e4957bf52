package app.engine;

/**
 * This Runnable interacts with the EngineCore object passed to the constructor
 * using reflection.<br/>
 * <br/>
 * 
 * @category runnable
 * @package app.engine
 */
final class ReflectiveRunnable implements Runnable {

    /** Holds the reference to the engine host. */
    private AppContext target;

    /**
     * Constructor for the reflective runnable class.<br/>
     * <br/>
     * 
     * @param target
     *            The engine host with the instance of EngineCore to interact
     *            with.
     */
    ReflectiveRunnable(AppContext target) {

        this.target = target;
    }

    @SuppressWarnings("unused")
    @Override
    public final void run() {
        // This calls the static ȃ of o.ė with the engine core, then 鷭 on the core. The second call
        // runs only if the first returns normally.
        try {

            /** use reflection to call the static o.ė method with the engine core */
            EngineCore core = target.engine;
            int value = 0;
            try {
                value = (Integer) Class.forName("o.\u0117")
                        .getMethod("ȃ", Class.forName("o.\u0117")).invoke(null, core);
            } catch (Throwable e) {
                // This unwraps the reflective wrapper so the callee's own exception propagates.
                throw e.getCause();
            }

            /** use reflection to call the no-argument method on the engine core */
            EngineCore core1 = target.engine;
            try {
                Class.forName("o.\u0117").getMethod("鷭").invoke(core1);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable undeclared) {
            // Checked exceptions leave run() unchanged, although Runnable declares none.
            throw rethrow(undeclared);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
