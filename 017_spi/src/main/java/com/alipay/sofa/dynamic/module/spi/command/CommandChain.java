package com.alipay.sofa.dynamic.module.spi.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;

import java.util.Iterator;

/**
 * Command chain
 */
public interface CommandChain {

    /**
     * Process command chain
     *
     * @param request
     * @param response
     * @return
     */
    CommandResponse process(CommandRequest request, CommandResponse response);

    /**
     * scan command by order
     *
     * @return
     */
    Iterator<Command> scanCommands();

    /**
     * Number of commands in this chain, matching what scanCommands iterates.
     */
    int countCommands();

}
