/*
 * Mutable bean of six settings (host, port and four int limits) with plain accessors; nothing
 * checks or defaults the values, so unset ints stay 0 and host stays null.
 */
package cn.yj.tools.http.entity;

public class HttpConfig {
    private String host;
    private int port;
    private int maxTotal;
    private int maxPerRoute;
    private int executionCount;
    /**
     * Because the field name itself starts with "set", its accessors are
     * getSetValidateAfterInactivity and setSetValidateAfterInactivity, and the bean property name
     * is setValidateAfterInactivity.
     */
    private int setValidateAfterInactivity;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMaxPerRoute() {
        return maxPerRoute;
    }

    public void setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    public int getSetValidateAfterInactivity() {
        return setValidateAfterInactivity;
    }

    public void setSetValidateAfterInactivity(int setValidateAfterInactivity) {
        this.setValidateAfterInactivity = setValidateAfterInactivity;
    }
}
