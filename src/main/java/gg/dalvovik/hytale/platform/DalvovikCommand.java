/*
 * Defines the /dalvovik admin command with status and reload subcommands, each replying with the
 * Message from a supplier given at construction. The suppliers run on every execution, so each
 * reply reflects the state at that moment, and the bare root command reuses the status supplier.
 */
package gg.dalvovik.hytale.platform;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

final class DalvovikCommand extends AbstractCommand {
    static final String PERMISSION = "dalvovik.admin";
    private final Supplier<Message> status;

    DalvovikCommand(Supplier<Message> status,
            Supplier<Message> reload) {
        super("dalvovik", "Manage the Dalvovik command executor");
        this.status = status;
        // The root command and each subcommand all require dalvovik.admin.
        requirePermission(PERMISSION);
        addSubCommand(new Action("status", "Show the connector status", status));
        addSubCommand(new Action("reload", "Reload config.properties", reload));
    }

    /**
     * A bare /dalvovik replies with the same status as the status subcommand.
     */
    @Override
    protected CompletableFuture<Void> execute(CommandContext context) {
        context.sendMessage(status.get());
        // The reply has already been sent synchronously, so the future is returned already
        // complete.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Leaf command that sends whatever its supplier returns; both subcommands are instances of it.
     */
    static final class Action extends AbstractCommand {
        private final Supplier<Message> response;

        Action(String name, String description, Supplier<Message> response) {
            super(name, description);
            this.response = response;
            requirePermission(DalvovikCommand.PERMISSION);
        }

        /**
         * Lets code in this package get the reply without a CommandContext.
         */
        Message response() {
            return response.get();
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            context.sendMessage(response());
            return CompletableFuture.completedFuture(null);
        }
    }
}
