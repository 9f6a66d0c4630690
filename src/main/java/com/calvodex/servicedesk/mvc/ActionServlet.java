/*
 * Maps servlet paths to actions at init and runs one action per request. init builds an
 * ActionMapping for each .action key, then attaches the .forward. entries to them. process looks
 * up the mapping, runs form filling and the action between DataAccess.begin and end, and follows
 * the forward, with withQuery supplying a missing '?'. The mappings map is written only during
 * init and only read afterwards.
 */
package com.calvodex.servicedesk.mvc;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import com.adventnet.persistence.DataAccess;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatcher of the web actions (*.do). Mappings are read from WEB-INF/action-mappings.properties:
 * <pre>
 * /Path.do.action=action class (no superclass; has execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse))
 * /Path.do.form=form bean class (subclass of ActionForm)
 * /Path.do.forward.name=/context/relative/path[?query]
 * </pre>
 * For each request a new form bean is filled from the request parameters and stored in the request
 * under its class name with a lower-case first letter (e.g. "addWorkstationForm"), a new action is
 * run in one transaction (committed when it returns without a failure message), and the returned
 * forward is followed.
 */
public class ActionServlet extends HttpServlet {

    private static final String MAPPING_FILE = "/WEB-INF/action-mappings.properties";

    private static final String ACTION = ".action";

    private static final String FORM = ".form";

    private static final String FORWARD = ".forward.";

    /**
     * Keyed by the servlet path, for example /AddWorkstation.do, which process matches against
     * request.getServletPath().
     */
    private final HashMap<String, ActionMapping> mappings = new HashMap<>();

    @Override
    public void init() throws ServletException {
        Properties props = new Properties();
        // try-with-resources closes the stream whether loading succeeds or fails.
        try (InputStream in = getServletContext().getResourceAsStream(MAPPING_FILE)) {
            props.load(in);
            for (String key : props.stringPropertyNames()) {
                // A key such as /Path.do.action gives the path /Path.do; every action needs a
                // .form entry for the same path.
                if (key.endsWith(ACTION)) {
                    String path = key.substring(0, key.length() - ACTION.length());
                    Class<?> actionClass = Class.forName(props.getProperty(key));
                    // asSubclass throws ClassCastException when the form class does not extend
                    // ActionForm.
                    Class<? extends ActionForm> formClass = Class.forName(props.getProperty(path + FORM)).asSubclass(ActionForm.class);
                    mappings.put(path, new ActionMapping(actionClass, formClass));
                }
            }
            // A second pass is needed because property order is not defined and every mapping must
            // exist before its forwards are added.
            for (String key : props.stringPropertyNames()) {
                int index = key.indexOf(FORWARD);
                // index > 0 skips keys that begin with the marker; for /Path.do.forward.success
                // the path is /Path.do and the forward name is success.
                if (index > 0) {
                    mappings.get(key.substring(0, index)).addForward(key.substring(index + FORWARD.length()), new ActionForward(props.getProperty(key)));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new ServletException("Cannot read " + MAPPING_FILE, e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Unknown paths get a 404 before any transaction starts.
        ActionMapping mapping = mappings.get(request.getServletPath());
        if (mapping == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ActionForward forward;
        // done becomes true only after execute returns, so any failure ends the transaction
        // without a commit.
        boolean done = false;
        try {
            // The transaction covers form creation and filling as well as the action, and the
            // finally block below ends it on every path.
            DataAccess.begin();
            ActionForm form = mapping.getFormClass().getDeclaredConstructor().newInstance();
            fillForm(form, request);
            // Stored before execute so that both the action and the page it forwards to find the
            // form in the request.
            request.setAttribute(Introspector.decapitalize(form.getClass().getSimpleName()), form);
            Object action = mapping.getActionClass().getDeclaredConstructor().newInstance();
            // Looked up by name and exact parameter types; an action class without this public
            // method fails with NoSuchMethodException, reported as a ServletException.
            Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
            forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
            done = true;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ServletException) {
                throw (ServletException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ServletException(cause);
        } catch (ReflectiveOperationException | IntrospectionException | SQLException e) {
            throw new ServletException(e);
        } finally {
            try {
                // Commits only when execute returned and no failureMessages attribute was set in
                // the request; otherwise the work is not committed.
                DataAccess.end(done && request.getAttribute("failureMessages") == null);
            } catch (SQLException e) {
                throw new ServletException(e);
            }
        }
        String path = withQuery(forward.getPath());
        if (forward.isRedirect()) {
            // A redirect needs the context path added because forward paths are context-relative,
            // while getRequestDispatcher takes them as they are.
            response.sendRedirect(request.getContextPath() + path);
        } else {
            request.getRequestDispatcher(path).forward(request, response);
        }
    }

    /**
     * Only bean properties that have a setter and at least one parameter of the same name are set.
     */
    private static void fillForm(ActionForm form, HttpServletRequest request) throws IntrospectionException, ReflectiveOperationException {
        for (PropertyDescriptor property : Introspector.getBeanInfo(form.getClass()).getPropertyDescriptors()) {
            Method setter = property.getWriteMethod();
            String[] values = request.getParameterValues(property.getName());
            if (setter == null || values == null) {
                continue;
            }
            Class<?> type = property.getPropertyType();
            if (type == String.class) {
                // For a String property only the first value is used, so a=1&a=2 sets "1";
                // properties of other types keep their defaults.
                setter.invoke(form, values[0]);
            } else if (type == String[].class) {
                setter.invoke(form, (Object) values);
            }
        }
        // UDF parameters are stored under the full parameter name, prefix included, with their
        // first value.
        request.getParameterMap().forEach((name, values) -> {
            if (name.startsWith("UDF_")) {
                form.getUdfValues().put(name, values[0]);
            }
        });
    }

    /**
     * Actions append "&name=value" to a forward path that may have no query yet; the first '&' then
     * starts the query.
     */
    private static String withQuery(String path) {
        // For example, /Page.do&id=5&mode=edit becomes /Page.do?id=5&mode=edit; a path that
        // already holds '?' or has no '&' is returned unchanged.
        int amp = path.indexOf('&');
        if (amp >= 0 && path.indexOf('?') < 0) {
            return path.substring(0, amp) + '?' + path.substring(amp + 1);
        }
        return path;
    }
}
