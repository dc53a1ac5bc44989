package examples.sgp;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The example's Dubbo service, exported over protocol restful as a JAX-RS resource.
 */
@Path("/")
public interface HelloService {

    @GET
    @Path("hello/{name}")
    @Produces(MediaType.TEXT_PLAIN)
    String hello(@PathParam("name") String name);
}
