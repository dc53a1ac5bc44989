package examples.sgp;

/**
 * Answers with the name it is given and the version it is exported as.
 */
public class HelloServiceImpl implements HelloService {

    private final String version;

    public HelloServiceImpl(String version) {
        this.version = version;
    }

    @Override
    public String hello(String name) {
        return "hello " + name + " from version " + version;
    }
}
