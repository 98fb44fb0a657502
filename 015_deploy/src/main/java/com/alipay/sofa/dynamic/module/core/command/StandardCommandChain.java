/*
 * Dispatches a request to the first command, in getOrder order, whose type matches the request's,
 * and fails the request as an invalid command when none matches. The matched command's validate
 * guards the rest: a failed beforeProcess skips process, and postProcess runs on whatever response
 * results.
 */
package com.alipay.sofa.dynamic.module.core.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.spi.command.Command;
import com.alipay.sofa.dynamic.module.spi.command.CommandChain;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Hands a request to the command of its type: validate, before, process, after.
 */
public class StandardCommandChain implements CommandChain {

    private final List<Command> commands;

    public StandardCommandChain(Command... commands) {
        this.commands = new ArrayList<Command>(Arrays.asList(commands));
        // Sorting once fixes the scan order; List.sort is stable, so two commands of one type keep
        // constructor order and only the first of them is ever used.
        this.commands.sort(Comparator.comparingInt(Command::getOrder));
    }

    @Override
    public CommandResponse process(CommandRequest request, CommandResponse response) {
        for (Iterator<Command> it = scanCommands(); it.hasNext();) {
            Command command = it.next();
            if (command.supportCommandType() != request.getCommandType()) {
                continue;
            }
            if (!command.validate(request)) {
                return response.fail("invalid arguments for " + command.getCommandDesc() + ": "
                                     + request.getRequest());
            }
            response = command.beforeProcess(request, response);
            if (response.isSuccess()) {
                response = command.process(request, response);
            }
            // postProcess runs even when beforeProcess or process failed, and its response is
            // returned without trying any later command.
            return command.postProcess(request, response);
        }
        return response.fail("invalid command: " + request.getRequest());
    }

    @Override
    public Iterator<Command> scanCommands() {
        // Iterates over a copy, so the chain's own list cannot be changed through the iterator.
        return new ArrayList<Command>(commands).iterator();
    }

    @Override
    public int countCommands() {
        return commands.size();
    }
}
