package examples.sgp;

import org.apache.dubbo.dap.sgp.protocol.restful.provider.ProviderTools;

/**
 * The launcher's commands, one a line: "typed NAME" (typed dubbo:reference of version 1.0.0), "unexport", "export",
 * "health".
 */
public final class SgpCommands {

    private SgpCommands() {
    }

    public static String run(String line) {
        String[] words = line.split("\\s+");
        String arg = words.length > 1 ? words[1] : "world";
        try {
            switch (words[0]) {
                case "typed":
                    return SgpLauncher.getContext().getBean("helloRef", HelloService.class).hello(arg);
                case "unexport":
                    ProviderTools.unexportServices();
                    return "services un-exported";
                case "export":
                    ProviderTools.exportServices();
                    return "services re-exported";
                case "health":
                    return "registry healthy: " + ProviderTools.isRegistryHealthy();
                default:
                    return "unknown command: " + line;
            }
        } catch (RuntimeException e) {
            return "failed: " + e;
        }
    }

    /** Stops what the commands started. */
    public static void stop() {
    }
}
