package com.alipay.sofa.dynamic.module.spi.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.spi.common.Order;
import com.alipay.sofa.dynamic.module.spi.pipeline.Pipeline;

/**
 * Command interface
 */
public interface Command extends Order {

    /**
     * cmd type
     *
     * @return {@link CommandType}
     */
    CommandType supportCommandType();

    /**
     * validate args for current cmd
     *
     * @param request
     * @return
     */
    boolean validate(CommandRequest request);

    /**
     * before invoke {@link Command#process(CommandRequest, CommandResponse)}
     * <p>
     * do nothing if no need
     * </p>
     *
     * @param request
     * @param response
     */
    CommandResponse beforeProcess(CommandRequest request, CommandResponse response);

    /**
     * execute logic for desc cmd
     *
     * @param request
     * @param response
     * @return
     */
    CommandResponse process(CommandRequest request, CommandResponse response);

    /**
     * after invoke {@link Command#process(CommandRequest, CommandResponse)}
     *
     * @param request
     * @param response
     */
    CommandResponse postProcess(CommandRequest request, CommandResponse response);

    /**
     * build pipeline when cmd received
     * @return
     */
    Pipeline buildPipeline();

    /**
     * description
     *
     * @return
     */
    String getCommandDesc();

}
