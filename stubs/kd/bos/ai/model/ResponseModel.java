// Stand-in for the host platform: an answer shown in the AI dialog.
package kd.bos.ai.model;

public class ResponseModel {
    private final String type;
    private final String content;

    private ResponseModel(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public static ResponseModel createTextResponse(String text) {
        return new ResponseModel("text", text);
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
