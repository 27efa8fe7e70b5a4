package com.torrerio.services.sample;

import com.torrerio.services.rest.resources.JaxAlgorithResultSetResource;

import java.io.Serializable;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.glassfish.jersey.server.mvc.Template;

/**
 * Stand-in for a product's JAX-RS algorithm resource: POST a segment (x1, y1, x2, y2) to /jaxrs/sample/distances
 * and its length is computed and kept as a result; GET /jaxrs/sample/distances/{id} returns a kept length, its
 * HTML page being templates/sampleDistance.ftl.
 */
@Path("/sample/distances")
@Produces("*/*")
public class SampleJaxrsResource extends JaxAlgorithResultSetResource<SampleJaxrsResource.Segment> {

    @Override
    protected String getAlgorithmName() {
        return "sampleDistance";
    }

    @Override
    protected Object runArithmetic(Segment segment) {
        return Math.hypot(segment.x2 - segment.x1, segment.y2 - segment.y1);
    }

    @GET
    @Path("{id}")
    @Template(name = "sampleDistance.ftl")
    public Object getResult(@PathParam("id") String id) {
        Object result = getRepository().getArithResult(getAlgorithmName(), id);
        if (result == null) {
            throw new NotFoundException();
        }
        return result;
    }

    /**
     * The posted parameter: a segment between two points.
     */
    public static class Segment implements Serializable {
        private static final long serialVersionUID = 2817145360923357462L;

        private double x1;
        private double y1;
        private double x2;
        private double y2;

        public double getX1() {
            return x1;
        }

        public void setX1(double x1) {
            this.x1 = x1;
        }

        public double getY1() {
            return y1;
        }

        public void setY1(double y1) {
            this.y1 = y1;
        }

        public double getX2() {
            return x2;
        }

        public void setX2(double x2) {
            this.x2 = x2;
        }

        public double getY2() {
            return y2;
        }

        public void setY2(double y2) {
            this.y2 = y2;
        }
    }
}
