package com.alipay.sofa.service.api.component;

/**
 * Start levels order the components. 4 is the application level and anything lower is system wide.
 */
public interface Component extends Extensible {

    /** Default start level, i.e. application level */
    public static final int DEFAULT_LEVEL = 4;

    /**
     * Return current component start level.
     * How this is done is implementation dependent.
     * <p>Level below 4 is system wide level
     *
     * @return Current or default start level.
     */
    int getStartLevel();

    /**
     * Identity used to register current component.
     */
    @SuppressWarnings("ConstantConditions")
    public String registerIdentity();

    /**
     * Receives the component's context, and any exception passes to the caller. deactivate takes
     * the same type of context.
     */
    public void activate(ComponentContext context) throws Exception;

    public void deployCompletion() throws Exception;

    public void deactivate(ComponentContext context) throws Exception;

}
