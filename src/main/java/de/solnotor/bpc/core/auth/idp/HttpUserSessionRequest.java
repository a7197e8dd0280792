/*
 * Adapts a servlet request to the UserSessionRequest view that identity providers read: a cookie
 * is looked up by exact name, and a parameter comes straight from the servlet request.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.idp.UserSessionRequest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The session request of an HTTP request: its cookies and its parameters.
 */
public class HttpUserSessionRequest implements UserSessionRequest {

    private final HttpServletRequest request;

    public HttpUserSessionRequest(HttpServletRequest request) {
        this.request = request;
    }

    public String getCookieValue(String name) {
        // A request without cookies yields null here; with duplicate names the first matching
        // cookie wins.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * A parameter of the query or of a form body.
     */
    public String getFormParam(String name) {
        return request.getParameter(name);
    }
}
