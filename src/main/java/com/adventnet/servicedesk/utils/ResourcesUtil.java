/*
 * Loads the application's message bundle in the locale the HTTP request prefers, and passes adds,
 * updates and criteria deletes straight to DataAccess through a shared instance. AeSdpBridgeImpl
 * removes WorkOrderToAsset links through its delete.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        // getBundle falls back along the locale chain to the base ApplicationResources file. It
        // throws MissingResourceException when no bundle exists.
        return ResourceBundle.getBundle("resources/ApplicationResources", getLocale(request));
    }

    public Locale getLocale(HttpServletRequest request) {
        return request.getLocale();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }
}
