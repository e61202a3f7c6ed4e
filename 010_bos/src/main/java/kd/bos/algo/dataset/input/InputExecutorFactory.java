/*
 * Creates input executors through one factory instance. The concrete factory class is loaded by
 * name through reflection when this class is first initialised, and every create call delegates to
 * it.
 */
package kd.bos.algo.dataset.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;

public abstract class InputExecutorFactory {
    /**
     * If loading fails, the AlgoException is thrown from static initialisation, so the class
     * itself fails to initialise.
     */
    private static InputExecutorFactory instance = createFactory();

    public static <I extends Input> InputExecutor<I> create(I input) {
        return instance._create(input);
    }

    abstract public <I extends Input> InputExecutor<I> _create(I input);

    private static InputExecutorFactory createFactory() {
        try {
            // The implementation class needs an accessible no-argument constructor, because
            // Class.newInstance calls it.
            Class<InputExecutorFactory> clz = (Class<InputExecutorFactory>) Class
                    .forName("kd.bos.algo.input.executor.InputExecutorFactoryImpl");
            return clz.newInstance();
        } catch (Throwable t) {
            throw new AlgoException(t);
        }
    }
}
