// Cloud stand-in (test code): the work for one message name; it fills the reply's keys or throws
// a CloudError.
package cloudstub;

import java.util.Map;

@FunctionalInterface
public interface Handler {
    void handle(Request req, Map<String, Object> reply) throws CloudError;
}
