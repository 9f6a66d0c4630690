// Stand-in for the outside sign-in: signs a seeded user in by the HTTP Basic login name (AaaLogin.NAME; no password
// is checked), keeps the user and the default portal in the session, and sets both in MDHThreadLocal for the request.
package com.calvodex.servicedesk.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SignInFilter implements Filter {
    public static final String USER_ID = "userId";
    public static final String HELPDESK_ID = "helpdeskId";

    // Jetty 9.4 runs Servlet 3.1, whose Filter has no default init/destroy.
    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) req).getSession();
        String auth = ((HttpServletRequest) req).getHeader("Authorization");
        try {
            if (auth != null && auth.startsWith("Basic ")) {
                String login = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
                Object userId = value("AaaLogin", "NAME", login, "USER_ID");
                if (userId != null) {
                    session.setAttribute(USER_ID, userId);
                    session.setAttribute(HELPDESK_ID, value("HelpDesk", "ISDEFAULT", Boolean.TRUE, "HELPDESKID"));
                }
            }
        } catch (DataAccessException e) {
            throw new ServletException(e);
        }
        if (session.getAttribute(USER_ID) == null) {
            ((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        MDHThreadLocal.setUserId((Long) session.getAttribute(USER_ID));
        MDHThreadLocal.setHelpdeskId((Long) session.getAttribute(HELPDESK_ID));
        try {
            chain.doFilter(req, res);
        } finally {
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.setHelpdeskId(null);
        }
    }

    private static Object value(String table, String column, Object value, String resultColumn) throws DataAccessException {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL))
                .getFirstValue(table, resultColumn);
    }
}
