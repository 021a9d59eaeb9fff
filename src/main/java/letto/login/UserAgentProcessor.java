package letto.login;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

/** Reads the browser (User-Agent header) of the current request. */
@Named
@RequestScoped
public class UserAgentProcessor {

    @Inject
    private HttpServletRequest request;

    /** true for the browser of a phone or tablet. */
    public boolean isMobile() {
        String ua = request.getHeader("User-Agent");
        return ua != null && ua.matches("(?is).*(mobi|android|iphone|ipad|ipod|windows phone).*");
    }
}
