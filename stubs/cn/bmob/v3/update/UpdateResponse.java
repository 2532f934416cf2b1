// Stand-in for Bmob's UpdateResponse (cn.bmob.v3.update): the newer version that the update agent found.
package cn.bmob.v3.update;

public class UpdateResponse {

    final String version;

    UpdateResponse(String version) {
        this.version = version;
    }
}
