// Stand-in for the Weex host's JSCallback: hands a result back to the page's JavaScript.
// invoke answers once; invokeAndKeepAlive keeps the callback for further answers.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
