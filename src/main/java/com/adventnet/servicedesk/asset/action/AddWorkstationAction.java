/*
 * Handles the inventory form for adding, editing and saving a workstation or server asset. execute
 * first runs access, role and license checks, then picks a branch by which button property is set
 * on AddWorkstationForm (add, cancel, save, save-and-add-new); with no button and a wsId parameter
 * it loads the stored record for editing. Hardware rows arrive as numbered request parameters such
 * as ipAddress_3, which the set…ToForm helpers gather into parallel arrays on the form before
 * CMDBUtil.handleAddCI or updateCIDetails writes the record. Vendor cost, depreciation and CI
 * history are handled around those writes, and failures become localized messages before the form
 * is shown again. The autil field is assigned at the start of execute and read by fillWSDetails,
 * GetDomainEntry and getDomainList, and fillWSDetails expects execute to have put the
 * selectedDataForSelect2 object on the request first.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One instance serves the workstation add and edit form. Besides the logger it holds two instance
 * fields that execute overwrites at the start of each call, so the helpers see whatever the most
 * recent execute stored.
 */
public class AddWorkstationAction {
	
	/**
	 * Used only in the save-and-add-new update path, to log the incoming wsId parameter and the
	 * button that was pressed.
	 */
	private static Logger logger = Logger.getLogger(AddWorkstationAction.class.getName());

    /**
     * Set from the logged-in user at the start of the try block in execute. The helpers in this
     * class do not read it; they fetch user ids again through ServiceDeskUtil when they need one.
     */
    private Long userID = null;

    /**
     * Assigned from AssetUtil.getInstance() near the top of execute. fillWSDetails, GetDomainEntry
     * and getDomainList read this field, so calling them on an instance before execute has run
     * would meet a null value.
     */
    private AssetUtil autil = null;

    /**
     * Runs the whole request. Refusals come first, then permission and license checks, then one of
     * four branches chosen by the non-null button property on the form. When no button is set, a
     * wsId parameter loads the stored record for editing; otherwise the empty add form is
     * returned. Some branches do not return on failure and fall through to the shared list setup
     * and the later sections instead.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException, Exception{
    	// When MDHSettings does not report an IT help desk setup, the request is refused before
    	// any form or parameter is read.
    	if(!MDHSettings.getInstance().isITHelpdesk()) {
    		return mapping.findForward("AuthError");
    	}
    	// The tab label defaults to the inventory text and is replaced by the CMDB label only when
    	// the user's tab map value is CMDB or Admin and CMDB is enabled for this request.
    	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
   		if (("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) || "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) && CMDBUtil.getInstance().isCMDBEnabled(request)) {
   			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
   		}
    	// The cast assumes the mapping always hands this action an AddWorkstationForm; another
    	// form type fails here, outside any try block.
    	AddWorkstationForm userForm = (AddWorkstationForm) form;
    	autil = AssetUtil.getInstance();
        // wsId arrives as a query parameter when an existing record is opened, while the form's
        // workstationId carries the id on submit. ciId and ciTypeId are optional and are derived
        // from the workstation further down when absent.
        String idStr = request.getParameter("wsId");
        String ciIdStr = request.getParameter("ciId");
        String ciTypeId = request.getParameter("ciTypeId");
        
        //check for depreciation methods
        DepreciationUtil depreciationUtilObj = new DepreciationUtil();
		// Called on every request, before any branch is chosen, with the request passed in.
		depreciationUtilObj.setDepreciationMethodName(request);
        
        // Both vectors start empty so the later size checks and the fillWSDetails call still
        // receive a non-null vector when the lookup below fails.
        Vector udfVector = new Vector(),assudfVector=new Vector();
    	// accessVerified becomes true only after every permission check has passed; the catch at
    	// the end of this try block uses it to decide whether an exception means refusal or just a
    	// partly prepared page.
    	boolean isPermitted = true;
    	boolean accessVerified = false;
        try {
                        
            userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            String workstationId = userForm.getWorkstationId(); 
            
            // The license-count check applies only when both the wsId parameter and the form's
            // workstationId are null, that is, for a new record. A blank workstationId string is
            // not treated as null by this test.
            if ((idStr==null && workstationId==null)){
            	boolean isLicenseCountAvailable = autil.isLicenseCountAvailable();
            	if(!isLicenseCountAvailable){
            		request.setAttribute("license_failed", "true");
            		return mapping.findForward("displayLicenseError");
            	}
            }
            
            // The form value takes precedence over the parameter when it is non-empty. For example
            // wsId=5 in the query and workstationId=7 on the form give 7, while a blank form value
            // leaves 5.
            String wsId=null;
            if(idStr != null) {
                wsId = idStr;
            }
            if(workstationId != null && !workstationId.equals("")) {
                wsId = workstationId;
            }
            
            // Each owner reference posted with the form is checked against what the user may see
            // before anything is written. Long.parseLong throws on a non-numeric value; because
            // accessVerified is still false, the catch below turns that into AuthError.
            if(userForm.getSite()!=null) {
            	Long siteId=Long.parseLong(userForm.getSite());
            	// The value -1 is passed on as null, so for example site "-1" reaches the check as
            	// null and site "3" as 3.
            	siteId=siteId==-1?null:siteId;
            	if(!AssetApiUtil.getInstance().isUserAllowedForSite(0L, siteId) ) {
            		return mapping.findForward("AuthError");
            	}
            }
            if(userForm.getDepartment()!=null) {
            	Long deptId=Long.parseLong(userForm.getDepartment());
            	// A department id of 0 skips the check; the asset and user checks below apply the
            	// same rule to an id of 0.
            	if(!(deptId.longValue()==0) && !AssetApiUtil.getInstance().isUserAllowedForDepartment(0L, deptId)) {
            		return mapping.findForward("AuthError");
            	}
            }
            if(userForm.getAsset()!=null) {
            	Long assetId=Long.parseLong(userForm.getAsset());
            	if(!(assetId.longValue()==0) && !AssetApiUtil.getInstance().isUserAllowedForAsset(0L, assetId)) {
            		return mapping.findForward("AuthError");
            	}
            }
            if(userForm.getUser()!=null) {
            	Long userId=Long.parseLong(userForm.getUser());
            	if(!(userId.longValue()==0) && !AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userId)) {
            		return mapping.findForward("AuthError");
            	}
            }
            
            // A missing or blank id means a create and needs the CreateInventoryWS role; any id
            // means an edit and needs ModifyInventoryWS. A save-and-add-new submit that carries a
            // workstation id therefore also needs the modify role.
            if (wsId==null ||("".equals(wsId)) ) {
            		isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
            		if (!isPermitted) {
						return mapping.findForward("AuthError");
					}
            }
            else {
            		isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
            		if (!isPermitted) {
						return mapping.findForward("AuthError");
					}
			}       
			
			// Under restricted access the user must also be allowed on this particular
			// workstation. new Long throws for a non-numeric id, which the catch below turns into
			// AuthError.
			if(wsId!= null && !"".equals(wsId) && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				boolean isUserAllowed = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(wsId));
				if (!isUserAllowed) {
					String ErrorMsg=ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.common.userprivilege");
					request.setAttribute("technicianAllowed", "false");
					request.setAttribute("ErrorMsg", ErrorMsg);
					return mapping.findForward("AuthError");
				}
			}
			// From here on the work is display preparation; an exception after this point is
			// printed and the request carries on with whatever attributes were already set.
			accessVerified = true;
            
            // A new record gets the bare definitions of the workstation and asset user-defined
            // fields; an existing one gets them with its stored values through getUDFWithValues.
            if(idStr==null && (workstationId==null || workstationId.equals(""))){
                udfVector =ServiceDeskUtil.getInstance().getUserDefinedFields("Workstation_Fields");
                // Getting user defined fields for the assets (Resources)
                assudfVector =ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");

            }else{
                udfVector =  ServiceDeskUtil.getInstance().getUDFWithValues("Workstation_Fields", wsId);
                assudfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Resource_Fields", wsId);
            }                    
            
            // The attributes are set only for non-empty vectors, so an empty definition list
            // leaves UDFProp and AssUDFProp absent from the request.
            if(udfVector.size() > 0){
            	request.setAttribute("UDFProp", udfVector);
            } 
            if(assudfVector.size() > 0){
            	request.setAttribute("AssUDFProp", assudfVector);
            }
            
            // When the request names a workstation but neither a CI id nor a type, both are looked
            // up from the workstation so the CI table below is built for that CI. If no CI exists,
            // ciIdStr and ciTypeId stay null.
            if(ciTypeId == null && wsId != null && ciIdStr == null && !wsId.equals("") ) {
            	Long ciIDL = CMDBUtil.getInstance().getConfigurationItemID(new Long(wsId));
            	
            	if(ciIDL != null) {
            		ciIdStr = ciIDL+"";
            		Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciIDL);
            		ciTypeId = ciTypeIdL+"";
            	}
            }
            // A null Long concatenated with "" becomes the text "null", which is why these checks
            // compare with that string. Without a usable type the edited Workstation type is used,
            // or the Server type when isServer is "true" in the request or on the form.
            if(ciTypeId == null || ciTypeId.equals("null")) {
            	ciTypeId =  CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"))+"";
            	if((request.getParameter("isServer") != null && "true".equals(request.getParameter("isServer"))) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true")))
            		ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"))+"";
            	
            }
            // The save-and-add-new branch builds this CI table itself after saving, with
            // isSaveAndAdd true, so it is not built here when that button is set.
            if(ciTypeId != null && !ciTypeId.equals("null") && userForm.getAddAnotherButton() == null) {
            	updateDefaultValues(request, userForm, ciTypeId, ciIdStr, false);
            }
            
        } 
        catch (Exception e) {
        	e.printStackTrace();
            if (!accessVerified) {
            	return mapping.findForward("AuthError");
            }
        } 
        // bnd is used by the catch blocks of the add and save branches. The default Select2
        // selections go on the request now, before any branch, because fillWSDetails later updates
        // entries in this same JSONObject.
        SDResourceBundle bnd = new SDResourceBundle(request);
		Locale locale = ResourcesUtil.getInstance().getLocale(request);
		JSONObject selectedDataForSelect2 = fillDefaultSelectedData(locale);
		request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
			
        // Add: checks ownership under MSP licensing, applies the vendor cost, builds the CI data,
        // creates the record and its optional depreciation, then sends the user to the new record.
        if (userForm.getAddButton() != null) {
            try {
            	if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            		// Only an asset in the In Use state that is assigned, not associated, is
            		// validated. A missing resourceState parameter makes parseLong throw, and the
            		// exception is reported through the generic catch of this branch.
            		if((Long.parseLong(request.getParameter("resourceState"))==CommonAssetUtil.getInstance().getAssetStateId("In Use")) && (request.getParameter("assignedType").equals("Assign"))) {
	            		String user_id = request.getParameter("user");
	            		String dept_id = request.getParameter("department");
	            		// validateAsset in this class returns true for every input; a subclass can
	            		// override it, which is the only way this refusal is reached.
	            		boolean result = validateAsset(user_id,dept_id, request.getParameter("site"));
	            		if(!result) {
	            			String ErrorMsg=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.UserAccException");
	            			request.setAttribute("ErrorMsg", ErrorMsg);
	            			return mapping.findForward("AuthError");
	            		}
            		}
            	}
            	
            	/** This code is used for fetching current vendor id of this component **/
            	String newcompVendor = userForm.getVendor();
            	
            	/** This code is used for fetching the component id of the model */
            	String compId=null;
            	// With CMDB enabled the model field already carries the component id; otherwise
            	// wsModel holds the model name, which getComponentID resolves. String.valueOf
            	// turns a null result into the text "null", which fails only if the vendor block
            	// below parses it as a Long.
            	if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
            		compId = request.getParameter("CI_SystemInfo_MODEL");
            	}else {
            		compId = request.getParameter("wsModel");
            		compId = String.valueOf(CommonAssetUtil.getInstance().getComponentID(compId));
            	}
            	
            	/** This code is used for handling depreciation of newly added vendor on specific component **/
            	String purchaseCost = userForm.getAssetPrice();
            	String modifyCost = request.getParameter("modifycost");
            	// Both null and "0" mean no vendor, and then no vendor or cost work is done.
            	if (newcompVendor != null && !"0".equals(newcompVendor)) {
            		
					// A vendor reported as deleted stops the add before anything is written; the
					// plain Exception thrown here is handled by the generic catch of this branch.
					if (VendorUtil.getInstance().isDeletedVendor(Long.valueOf(newcompVendor))) {
						
						throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendor.inactive"));
					} else {
							// The purchase cost is multiplied by the vendor currency's
							// EXCHANGERATE before it is passed on. For example a cost of "200"
							// with a rate of 0.5 gives 100.0, and an empty or missing cost gives
							// 0.0.
							Double Cost = 0.0;
							if (purchaseCost != null && !purchaseCost.equals("")) {
								Cost = new Double(purchaseCost);
							}

							DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
							Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");

							Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
							Cost = Cost * exchangeRate;
							
							// modifycost is passed through unchanged from the request. compId must
							// parse as a Long here, so an unresolved model ends in the generic
							// catch.
							new DepreciationUtil().updateComponentVendor(new Long(compId), new Long(newcompVendor), Cost, modifyCost);
						
					}
				}
                      	
            	// The attribute map is first read from the request. Without CMDB it is replaced by
            	// an empty map, and the CI name and type are taken from the workstation name and
            	// the Workstation or Server type, with updateCiChanges turned off.
            	HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
              	if(!CMDBUtil.getInstance().isCMDBEnabled(request)) {
              		dataMap = new HashMap();
                  	String tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"))+"";
                  	if((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true")) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true")))
                  		tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"))+""; 
                      userForm.setCiName(userForm.getWsName());
                      userForm.setCiTypeId(tciTypeId);
                      userForm.setUpdateCiChanges(false);
              	}
            	// The helpers read the numbered hardware parameters into parallel form arrays
            	// before the write; passing false leaves the request attributes untouched.
            	userForm.setAllCIDataHash(dataMap);
            	userForm = setIPAddressToForm(userForm, request, false);  
            	userForm = setProcDetailsToForm(userForm, request, false);  
            	userForm = setMotherboardDetailsToForm(userForm, request, false);
            	userForm = setHDDDetailsToForm(userForm, request, false);
            	userForm = setMonitorDetailsToForm(userForm, request, false);
               	// handleAddCI creates the record from the form. The returned DataObject is read
               	// for its SystemInfo row, whose WORKSTATIONID is the asset id used for
               	// depreciation.
               	DataObject wsDO = CMDBUtil.getInstance().handleAddCI(userForm);
               	// add depreciation details if it is checked
                Row workstationRow = wsDO.getFirstRow("SystemInfo");
                Long wsAssetId = (Long) workstationRow.get("WORKSTATIONID");
                String enableDepreciation = request.getParameter("enableDepreciation");
    			// Depreciation is stored only when the checkbox posts "on" and the add produced a
    			// Resources row.
    			if(enableDepreciation != null && enableDepreciation.equals("on") && wsDO.containsTable("Resources")) {					
    				TreeMap tm = new TreeMap();
    				String depreciationLevel = request.getParameter("configureDepreciation");
   			 		// assetLevel saves the values typed on the form against this resource. Any
   			 		// other level reads the settings of the model's component and keeps no
   			 		// per-resource copy. In both cases the resource is then flagged as configured
   			 		// and the schedule is calculated from the same map.
   			 		if(depreciationLevel != null && depreciationLevel.equals("assetLevel")){
   			 			tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(userForm);
   			 			new DepreciationUtil().saveResourceDepreciationInfo(wsAssetId,tm);
   			 		}
   			 		else{
   			 			String componentId=null;
   			 			if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
   			 				componentId = request.getParameter("CI_SystemInfo_MODEL");
   		            	}else {
   		            		componentId = request.getParameter("wsModel");
   		            		componentId = String.valueOf(CommonAssetUtil.getInstance().getComponentID(componentId));
   		            	}
   			 			tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
   			 		}
   			 		new DepreciationUtil().addConfigureDepreciationEntryInResources(wsAssetId,true);
   			 		
   			 		new DepreciationUtil().depreciationCalculation(wsAssetId, tm);				
    			}
    			
               	// The success text depends on isServer in the request or on the form, and is then
               	// added through AssetUtil.addSuccessMessage.
               	String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.wsAddSuccess");
            	if((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true")) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
            		msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.serverAddSuccess");
            	}
            	
            	AssetUtil.addSuccessMessage(request, msg);
                // With CMDB enabled and a CI row present, the user goes to the CI page with the
                // add-relationship form open for the new CI id. This forward is marked as a
                // redirect, unlike the details forward below.
                if (wsDO.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                	Row ciRow = wsDO.getFirstRow("CI");
                	Long ciId = (Long) ciRow.get("CIID");
                	ActionForward af = mapping.findForward("CI Info");
                	String path = af.getPath();
    				path = path + "?showAddRelationshipForm=true&ciId=" + ciId;
    				af = new ActionForward(path);
    				af.setRedirect(true);
                	return af;
                }
                // Otherwise the details page of the new workstation is returned, with its
                // WORKSTATIONID in the query string.
                if(wsDO.containsTable("SystemInfo")){
	                Row wsRow = wsDO.getFirstRow("SystemInfo");
	                Long workstationId=(Long) wsRow.get("WORKSTATIONID");
                	ActionForward af = mapping.findForward("showWsDetails");
    				String path = af.getPath();
    				path = path + "?wsId="+workstationId;
    				af = new ActionForward(path);
    				return af;
                }
            } 
            catch (ServiceDeskException sde) {
            	sde.printStackTrace();
            	// Application errors are mapped to localized texts keyed by error name, plus a
            	// Default_Message entry, and handed to AssetUtil.handleException with the
            	// exception's code. The form is then rebuilt and shown again.
            	Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.licViolationMsg");
                ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.appExceptionMsg");
                ht.put("Default_Message", msg);
                AssetUtil.handleException(sde.getErrorCode(), request, ht);
                String em = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                // For an already-discovered workstation an extra operation_failed attribute is
                // set. msg holds the appExceptionMsg text at this point, so the attribute reads
                // that text, a period, and the specific error message.
                if(em != null && "ER_WS_ALREADY_DISCOVERED".equals(em)) {
                    request.setAttribute("operation_failed", msg + "." + ServiceDeskUtil.getInstance().getAdventNetErrorMsg(em));
                }
                // GetDomainEntry restores the domain, vendor, state and model lists for the
                // redisplayed form, since this branch set none of them before failing.
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            } 
            catch (DataAccessException dae) {
            	dae.printStackTrace();
            	Hashtable ht = new Hashtable();
                // Database errors are mapped the same way. The duplicate-entry text depends on
                // whether the isServer parameter is "true", and a barcode reported by BarcodeUtil
                // takes its place when the form has one.
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjAddMsg");
                ht.put("ER_NO_REFERENCED_ROW", msg);
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryAddMsg");
                ht.put("ER_BAD_NULL_ERROR", msg);
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbAddException");
                ht.put("Default_Message", msg);
                String msg1 = "";
                if(("true".equals(request.getParameter("isServer")))) {
                	msg1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.serverAlreadyExist");
                } else {
                	msg1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.workstationAlreadyExist");
                }
                // When isBarcodeAvail returns true for the posted barcode, the duplicate text is
                // replaced with the barcode text, and with a different key when MDHSettings
                // reports an MDH setup.
                if (userForm.getBarCode() != null && !"".equals(userForm.getBarCode()) && BarcodeUtil.getInstance().isBarcodeAvail(userForm.getBarCode())) {
           			 msg1 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
           			 if(MDHSettings.getInstance().isMDHSetup()) {
           				msg1 = bnd.getString("esm.barcode.alreadyexists");
           			 }
           		 }
                ht.put("ER_DUP_ENTRY", msg1);
                AssetUtil.handleException(dae.getErrorCode(), request, ht);
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            } 
            catch (Exception e) {
            	e.printStackTrace();
                // The generic add-failure text is used unless the exception text is exactly the
                // ownership sentence below, which selects the ownership-mandatory text instead.
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbAddException");
                if("Asset state has mandated the ownership".equals(e.getLocalizedMessage())) {
                	message = bnd.getString("sdp.inventory.listview.state.ownermandatory");
                } 
                AssetUtil.addFailureMessage(request,message);
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            }
            // Reached when the created DataObject has no CI row with CMDB enabled and no
            // SystemInfo row; the form forward is returned as it is.
            return mapping.findForward("showAddFormAsCI");

        } 
        else if (userForm.getCancelButton() != null) {
        	// Cancel: users on the CMDB tab go to the CMDB workstation list with the edited
        	// Workstation type id appended to the forward's path after '&'; everyone else goes to
        	// the inventory list.
        	if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
        		ActionForward af = mapping.findForward("showCMDBWSListview");
        		String path = af.getPath();
				path = path + "&ciTypeId=" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
				af = new ActionForward(path);
				return af;
        	}          
        	return mapping.findForward("showListviewws");
        } 
        else if (userForm.getSaveButton() != null) {
            // Save: prepares CI history, applies the vendor cost, updates the CI, rewrites or
            // removes depreciation data, and sends the user to the CI or details page.
            try {
                String wsIdString  = userForm.getWorkstationId();
                // The CI id is looked up from the form's workstation id and the history DataObject
                // is prepared on the form before updateCIDetails runs. It is stored only after the
                // update and the depreciation steps have succeeded.
                Long ciID = CMDBUtil.getInstance().getConfigurationItemID(wsIdString); 
                CMDBUtil.getInstance().constructDOForCIhistoryInfo(userForm, ciID);
                
            	/** This code is used for fetching current vendor id of this component **/
            	String newcompVendor = userForm.getVendor();
            	
            	/** This code is used for fetching the component id of the model */
            	String componentId = userForm.getWsModel();
            	Long compId=null;
            	// The form's model value is replaced in both branches: a numeric CMDB model id, or
            	// the component id resolved from the wsModel name.
            	if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
            		componentId = request.getParameter("CI_SystemInfo_MODEL");
            		compId = new Long(componentId);
            	} else {
            		componentId = request.getParameter("wsModel");
            		compId = CommonAssetUtil.getInstance().getComponentID(componentId);
            	}
            	
            	/** This code is used for handling depreciation of newly added vendor on specific component **/
            	String purchaseCost = userForm.getAssetPrice();
            	
            	String modifyCost = request.getParameter("modifycost");
            	// The stored vendor is read first so the deleted-vendor check applies only when
            	// the vendor changes. For example a stored vendor 4 and a posted "4" skip the
            	// check, while a posted "9" runs it; an unchanged vendor passes even if it has
            	// been deleted.
            	if (newcompVendor != null && !"0".equals(newcompVendor)) {
					DataObject assetDO = AssetUtil.getInstance().getResourceDO(Long.valueOf(wsIdString));
            		
            		Long oldCompVendor = null;
            		
            		if(assetDO.containsTable("VendorDefinition")) {
					Row r = assetDO.getFirstRow("VendorDefinition");
            			oldCompVendor = r.getLong("VENDORID");
            		}
            		if(oldCompVendor == null || !newcompVendor.equals(oldCompVendor.toString())){
            			if(VendorUtil.getInstance().isDeletedVendor(Long.valueOf(newcompVendor))) {
            				throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendor.inactive"));
            			}
            		}
          		    	
					// The exchange-rate conversion and updateComponentVendor run on every save
					// that has a vendor, changed or not, using the same multiplication as the add
					// branch.
					Double Cost = 0.0;
					if (purchaseCost != null && !purchaseCost.equals("")) {
						Cost = new Double(purchaseCost);
					}

					DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
					Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");

					Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
					Cost = Cost * exchangeRate;
									
					new DepreciationUtil().updateComponentVendor(compId, new Long(newcompVendor), Cost, modifyCost);				
							
				}
            	HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
            	// Without CMDB the CI id, type id and name are filled from the workstation so
            	// updateCIDetails can locate the CI, and updateCiChanges is turned off.
            	if(!CMDBUtil.getInstance().isCMDBEnabled(request)) {
            		ciDetailsHash = new HashMap();
                    String wsIdStr = userForm.getWorkstationId();
                    Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsIdStr);
                    Long tciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
                    userForm.setCiId(ciId+"");
                    userForm.setCiName(userForm.getWsName());
                    userForm.setCiTypeId(tciTypeId+"");
                    userForm.setUpdateCiChanges(false);
            	}
            	userForm.setAllCIDataHash(ciDetailsHash);
            	userForm = setIPAddressToForm(userForm, request, false);  
            	userForm = setProcDetailsToForm(userForm, request, false);  
            	userForm = setMotherboardDetailsToForm(userForm, request, false);
            	userForm = setHDDDetailsToForm(userForm, request, false);
            	userForm = setMonitorDetailsToForm(userForm, request, false);
            	
            	// Writes the CI and asset data that the form now holds, including the hardware
            	// arrays gathered just above.
            	CMDBUtil.getInstance().updateCIDetails(userForm);
            	DataObject ciHisDetailsDO = userForm.getCiHisDetailsDO();
            	String wsId = userForm.getWorkstationId();
            	// add or remove depreciation details if it is checked
                String enableDepreciation = request.getParameter("enableDepreciation");
    			// With depreciation enabled, assetLevel saves the form's values for this resource.
    			// The product level first deletes this resource's ResourceDepreciation rows, so
    			// asset-level settings no longer apply, then reads the component's settings. Both
    			// paths flag the resource as configured and recalculate.
    			if(enableDepreciation != null && enableDepreciation.equals("on")) {					
    				TreeMap tm = new TreeMap();
    				String depreciationLevel = request.getParameter("configureDepreciation");
   			 		if(depreciationLevel != null && depreciationLevel.equals("assetLevel")) {
   			 			tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(userForm);
   			 			new DepreciationUtil().saveResourceDepreciationInfo(new Long(wsId),tm);
   			 		}
   			 		else {
   			 			Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"), new Long(wsId), QueryConstants.EQUAL);
   			 			DataAccessUtil.getInstance().delete(criteria);
   			 			tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(compId);
   			 		}
   			 		new DepreciationUtil().addConfigureDepreciationEntryInResources(new Long(wsId),true);
   			 		
   			 		new DepreciationUtil().depreciationCalculation(new Long(wsId), tm);				
    			}
    			else {
       			 	// Disabling clears the calculated ResourceDepreciationValue rows and resets
       			 	// the calculated flag, then deletes the ResourceDepreciation rows and resets
       			 	// the configured flag, and finally calls updateAssetCosts with false for the
       			 	// resource.
       			 	Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"), new Long(wsId), QueryConstants.EQUAL);
       			 	DataAccessUtil.getInstance().delete(cr);
       			 	
       			 	new DepreciationUtil().addCalculatedDepreciationEntryInResources(new Long(wsId),false);
       			 	
    				Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"), new Long(wsId), QueryConstants.EQUAL);
        			DataAccessUtil.getInstance().delete(criteria);
        			
        			new DepreciationUtil().addConfigureDepreciationEntryInResources(new Long(wsId),false);
        			AssetCostUtil.getInstance().updateAssetCosts(new Long(wsId),false);
    			}
    			
            	String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.updateWSAction.wsUpdateSuccess");
            	if((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true")) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
            		msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.updateWSAction.serverUpdateSuccess");
            	}
            	
            	AssetUtil.addSuccessMessage(request, msg);
            	String ciid = request.getParameter("ciId");
            	// History is stored only when the prepared DataObject is non-empty and holds both
            	// a CIHistory and a CIHistoryDetails table.
            	if(ciHisDetailsDO!=null && !(ciHisDetailsDO.isEmpty()) && ciHisDetailsDO.containsTable("CIHistory")&& ciHisDetailsDO.containsTable("CIHistoryDetails")) {
                	ResourcesUtil.getInstance().add(ciHisDetailsDO);
                }
            	// A ciId parameter with CMDB enabled leads to the CI page; otherwise the
            	// workstation details page is shown for the form's workstation id.
            	if(ciid != null && CMDBUtil.getInstance().isCMDBEnabled(request)) {
            		Long ciId = new Long(ciid);
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
    				path = path + "?ciId=" + ciId;
    				af = new ActionForward(path);
    				return af;
            	}
            	ActionForward af = mapping.findForward("showWsDetails");
				String path = af.getPath();
				path = path + "?wsId="+wsId;
				af = new ActionForward(path);
				return af;
            } 
            catch (ServiceDeskException sde) {
            	sde.printStackTrace();
            	// For error code 18021 the license_failed attribute is set and the workstation id
            	// is appended to the form path with '&'. Other codes are mapped to messages the
            	// same way as in the add branch.
            	ActionForward actionForward = mapping.findForward("showAddFormAsCI");
            	if(sde.getErrorCode()== 18021){
            		request.setAttribute("license_failed", "true");
            		String actionURL= actionForward.getPath();
            		actionURL+="&wsId="+userForm.getWorkstationId();
            		actionForward=new ActionForward(actionURL);
            	}
            	else{
	            	Hashtable ht = new Hashtable();
	                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noWSMsg");
	                ht.put("ER_NO_DATA_EXISTS", msg);
	                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
	                ht.put("Default_Message", msg);
	                AssetUtil.handleException(sde.getErrorCode(), request, ht);
            	}
                // GetDomainEntry receives the original wsId parameter, which decides whether the
                // model list includes server models.
                GetDomainEntry(request, userForm, idStr);
                return actionForward;
            } 
            catch (DataAccessException dae) {
            	dae.printStackTrace();
            	// Same mapping as the add branch's database catch, with the update-specific texts
            	// for missing references and empty mandatory fields.
            	Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjUpdateMsg");
                ht.put("ER_NO_REFERENCED_ROW", msg);
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryUpdateMsg");
                ht.put("ER_BAD_NULL_ERROR", msg);
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                ht.put("Default_Message", msg);
                String msg1 = "";
                if(("true".equals(request.getParameter("isServer")))) {
                	msg1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.serverAlreadyExist");
                } else {
                	msg1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.workstationAlreadyExist");
                }
                if (userForm.getBarCode() != null && !"".equals(userForm.getBarCode()) && BarcodeUtil.getInstance().isBarcodeAvail(userForm.getBarCode())) {
           			 msg1 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
           			 if(MDHSettings.getInstance().isMDHSetup()) {
           				msg1 = bnd.getString("esm.barcode.alreadyexists");
           			 }
           		 }
                ht.put("ER_DUP_ENTRY", msg1);
                AssetUtil.handleException(dae.getErrorCode(), request, ht);
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            } 
            catch (Exception e) {
            	e.printStackTrace();
                // This catch does not return. After the message is added, control falls through to
                // the shared list setup and then to the edit or empty-form handling below.
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.saveProblemMsg");
                if("Asset state has mandated the ownership".equals(e.getLocalizedMessage())) {
	                msg = bnd.getString("sdp.inventory.listview.state.ownermandatory");
	                ServiceDeskUtil.addFailureMessage(request, msg, false);
                } else {
					ServiceDeskUtil.addFailureMessage(request, msg, true);
                }
            }
        }

        // Shared setup for every request that reaches here: the server component list when
        // isServer is set, then the domain, vendor, state and model lists. isServer counts as set
        // for any value other than "false" after trimming.
        try {
            String isServer = request.getParameter("isServer");
            if(isServer != null && !isServer.trim().equals("false")){
				
				HashMap allComponent = autil.getAllWSServerComponent();
				
                userForm.setIsServer("true");
				
				ServiceDeskUtil.getAsArrayList(allComponent, request, "componentArrayList");
                
			}
            Long wsId=null;
            if(idStr != null) {
            	// new Long throws for a non-numeric wsId; that lands in this block's catch, which
            	// adds only the fetch-failure message.
            	wsId = new Long(idStr);
            }
            request.setAttribute("domainList", getDomainList(userForm));
            request.setAttribute("vendorList", VendorUtil.getInstance().getActiveVendors(null));
            request.setAttribute("ResourceStates", autil.getResourceState());
			request.setAttribute("resourceStateJSON",ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
            // isNewWorkstation is set true here and is overwritten with false when an existing
            // record is loaded further down.
            request.setAttribute("isNewWorkstation", new Boolean(true));
            
            // The model list includes server models when the request is for a server or the
            // existing resource's CI type is a server type.
            if((isServer != null && !isServer.trim().equals("false")) || (wsId!=null && CMDBUtil.getInstance().isServerForCIType(CMDBUtil.getInstance().getCITypeIdForResource(wsId)))){
            	request.setAttribute("WSmodelList", autil.getAllWSAndServerModel());
            } else {
            	request.setAttribute("WSmodelList", autil.getAllWSModel());
            } 
            
            // On save-and-add-new the ownership type chosen before is echoed back, with anything
            // but Associate shown as Assign; otherwise the form starts as owned by an asset with
            // assignment selected.
            if (userForm.getAddAnotherButton()!= null){
                if (userForm.getAssignedType()!=null&& "Associate".equals(userForm.getAssignedType())){
                    request.setAttribute("OwnershipType", "Associate");    
                }
                else{
                    request.setAttribute("OwnershipType", "Assign");
                }
            }
            else{
                userForm.setOwnerType("Asset");
                userForm.setAssignedType("Assign");
            }
        } 
        catch (Exception e) {
        	e.printStackTrace();
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.fetchDomainProblem");
            ServiceDeskUtil.addFailureMessage(request, msg, false);
        }

        // Save and add new: a non-empty workstation id updates that record, otherwise a new one is
        // created. Either way the form is then prepared for the next entry with the same vendor,
        // and on the create path with the same depreciation choice.
        if (userForm.getAddAnotherButton() != null) {
            String wsIdStr  = userForm.getWorkstationId();
            String vendorId = userForm.getVendor();       
            if(wsIdStr!=null && !wsIdStr.equals("")){
                try {
                	logger.log(Level.INFO,"wsid as parameter during update : {0}", request.getParameter("wsId"));  
                	logger.log(Level.INFO,"Workstation save and new button is called.");
                	// Same CI preparation as the save branch, but the hardware helpers are called
                	// with true so the submitted rows are also put on the request for the next
                	// form.
                	HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                	if(!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                		ciDetailsHash = new HashMap();
                        String wsIdStr1 = userForm.getWorkstationId();
                        Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsIdStr1);
                        Long tciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
                        userForm.setCiId(ciId+"");
                        userForm.setCiName(userForm.getWsName());
                        userForm.setCiTypeId(tciTypeId+"");
                        userForm.setUpdateCiChanges(false);
                	}
                	userForm.setAllCIDataHash(ciDetailsHash);
                	userForm = setIPAddressToForm(userForm, request, true);  
                	userForm = setProcDetailsToForm(userForm, request, true);  
                	userForm = setMotherboardDetailsToForm(userForm, request, true);
                	userForm = setHDDDetailsToForm(userForm, request, true);
                	// The returned DataObject supplies the resource state, which decides whether
                	// the ownership fields stay active, and the component id offered as the
                	// default for the next entry.
                	DataObject wsDO = CMDBUtil.getInstance().updateCIDetails(userForm);
                    Long stateId = (Long) wsDO.getFirstValue("Resources", "RESOURCESTATEID");
                	Boolean isOwnershipEnabled=ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
                    if(isOwnershipEnabled){
                    	request.setAttribute("isActive", "true");
                    }
                    // Clearing the workstation id makes the next submit of this form create a
                    // record instead of updating the one just saved.
                    userForm.setWorkstationId(null);  
                    String vendorID = userForm.getVendor();
                    request.setAttribute("SaveAndAddNew", "true");
                    request.setAttribute("compId", ((Long) wsDO.getFirstValue("Resources", "COMPONENTID")).toString());
                    if(!"0".equals(vendorID)){
                    	userForm.setVendor(vendorID);
                    }else{
                        userForm.setVendor("0");
                    }
                    // Passing the saved CI id fills the CI table with this record's stored values
                    // as defaults, and isSaveAndAdd blanks the CI name.
                    updateDefaultValues(request, userForm, ciTypeId, wsDO.getFirstValue("CI", "CIID").toString(), true);
				} 
                catch (ServiceDeskException sde) {
                	sde.printStackTrace();
                	// Errors in the update path are turned into messages here without returning;
                	// the form is still shown by the forward below.
                	Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noWSMsg");
                    ht.put("ER_NO_DATA_EXISTS", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                    ht.put("Default_Message", msg);
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                } 
                catch (DataAccessException dae) {
                	dae.printStackTrace();
                	Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjUpdateMsg");
                    ht.put("ER_NO_REFERENCED_ROW", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryUpdateMsg");
                    ht.put("ER_BAD_NULL_ERROR", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                    ht.put("Default_Message", msg);
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } 
                catch (Exception e) {
                	e.printStackTrace();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.saveProblemMsg");
                    ServiceDeskUtil.addFailureMessage(request, msg, true);
                }
            }
            else{
                try {
                	// Without CMDB the type id and name are also put into the data map under
                	// CI_CI_CITYPEID and CI_CI_CINAME, in addition to the form properties.
                	HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                	if(!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                		dataMap = new HashMap();
                    	String tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"))+"";
                    	if((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true")) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true")))
                    		tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"))+""; 
                        userForm.setCiName(userForm.getWsName());
                        userForm.setCiTypeId(tciTypeId);
                        dataMap.put("CI_CI_CITYPEID", tciTypeId);
                        dataMap.put("CI_CI_CINAME", userForm.getWsName());
                	}
                	userForm.setAllCIDataHash(dataMap);
                	userForm = setIPAddressToForm(userForm, request, true);  
                	userForm = setProcDetailsToForm(userForm, request, true);  
                	userForm = setMotherboardDetailsToForm(userForm, request, true);
                	userForm = setHDDDetailsToForm(userForm, request, true);
                	// Creates the record; its Resources row supplies the state and component id,
                	// and its SystemInfo row the asset id for depreciation.
                	DataObject wsDO = CMDBUtil.getInstance().handleAddCI(userForm);
                    Long stateId = (Long) wsDO.getFirstValue("Resources", "RESOURCESTATEID");
                	Boolean isOwnershipEnabled=ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
                    if(isOwnershipEnabled){
                    	request.setAttribute("isActive", "true");
                    }
                    
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.wsAddSuccess");
                	if((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true")) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                		msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.serverAddSuccess");
                	}
              
                	AssetUtil.addSuccessMessage(request, msg);
                	userForm.setWorkstationId(null);
                	String vendorID = userForm.getVendor();
                    request.setAttribute("SaveAndAddNew", "true");
                    request.setAttribute("compId", ((Long) wsDO.getFirstValue("Resources", "COMPONENTID")).toString());
                    if(!"0".equals(vendorID)){
                        userForm.setVendor(vendorID);
                    }else{
                        userForm.setVendor("0");
                    }
                    
                    // add depreciation details if it is checked
                    Row workstationRow = wsDO.getFirstRow("SystemInfo");
                    Long wsAssetId = (Long) workstationRow.get("WORKSTATIONID");
                    String enableDepreciation = request.getParameter("enableDepreciation");
        			// As in the add branch, but the chosen level and the values from the map are
        			// also copied onto the form and request, so the next blank form starts with
        			// the same depreciation settings.
        			if(enableDepreciation != null && enableDepreciation.equals("on") && wsDO.containsTable("Resources")) {
        				request.setAttribute("enableDepreciation","true");
        				TreeMap tm = new TreeMap();
        				String depreciationLevel = request.getParameter("configureDepreciation");
       			 		if(depreciationLevel != null && depreciationLevel.equals("assetLevel")) {
       			 			tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(userForm);
       			 			new DepreciationUtil().saveResourceDepreciationInfo(wsAssetId,tm);
       			 			request.setAttribute("isLevel","assetLevel");
       			 		}
       			 		else {
       			 			// Same component resolution as the add branch, written as a single
       			 			// expression.
       			 			String componentId = CMDBUtil.getInstance().isCMDBEnabled(request) ? request.getParameter("CI_SystemInfo_MODEL") : String.valueOf(CommonAssetUtil.getInstance().getComponentID(request.getParameter("wsModel")));
       			 			tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
       			 			request.setAttribute("isLevel","productLevel");
       			 		}
       			 		// The keys are checked in a fixed order and each one present sets the
       			 		// radio, so the last one present wins. With UsefulLife "5" and
       			 		// DepreciationPercent "20" both set, both values are copied and the radio
       			 		// ends as DepreciationPercent.
       			 		if(tm!=null && tm.size()>0){
       			 			userForm.setDepreciationTypeId((String)tm.get("DepreciationTypeId"));
       				 		userForm.setSalvageValue((String)tm.get("SalvageValue"));
       				 		String declinePercent = (String)tm.get("DeclinePercent");
       				 		if(declinePercent != null){
       				 			userForm.setDeclinePercent(declinePercent);
           				 		userForm.setDepreciationTypeRadio("DeclinePercent");
           				 		request.setAttribute("depreciationTypeRadio","DeclinePercent");
       				 		}
       				 		String usefulLife = (String)tm.get("UsefulLife");
       				 		if(usefulLife != null){
       				 			userForm.setUsefulLife(usefulLife);
           				 		userForm.setDepreciationTypeRadio("UsefulLife");
           				 		request.setAttribute("depreciationTypeRadio","UsefulLife");
       				 		}
       				 		String depreciationPercent = (String)tm.get("DepreciationPercent");
       				 		if(depreciationPercent != null){
       				 			userForm.setDepreciationPercent(depreciationPercent);
           				 		userForm.setDepreciationTypeRadio("DepreciationPercent");
           				 		request.setAttribute("depreciationTypeRadio","DepreciationPercent");
       				 		}
       			 		}
       			 		new DepreciationUtil().addConfigureDepreciationEntryInResources(wsAssetId,true);
       			 		
       			 		new DepreciationUtil().depreciationCalculation(wsAssetId, tm);		
        				
        			}
                    // Refills the CI table with the new record's values for the next entry, with
                    // the CI name blanked.
                    updateDefaultValues(request, userForm, ciTypeId, wsDO.getFirstValue("CI", "CIID").toString(), true);
				} 
                catch (ServiceDeskException sde) {
                	sde.printStackTrace();
                	Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.licViolationMsg");
                    ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.appExceptionMsg");
                    ht.put("Default_Message", msg);
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                } 
                catch (DataAccessException dae) {
                	dae.printStackTrace();

                	Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjAddMsg");
                    ht.put("ER_NO_REFERENCED_ROW", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryAddMsg");
                    ht.put("ER_BAD_NULL_ERROR", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbAddException");
                    ht.put("Default_Message", msg);
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } 
                catch (Exception e) {
                	e.printStackTrace();
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.addExceptionMsg");
                    if(ServiceDeskUtil.getInstance().isAssetBuild()){
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.addWSAction.addExceptionMsg");
                    }   
                    AssetUtil.addFailureMessage(request,message);
                }
            }
            // prevVendorId carries the vendor that was posted before the save, read before any of
            // the steps above changed the form.
            request.setAttribute("prevVendorId", vendorId);
            // The next blank form keeps the server kind: with CMDB the CI add form with
            // isServer=true in the path, otherwise the separate server form.
            String isServer = userForm.getIsServer();
            if(isServer != null){
            	if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
            		ActionForward af = mapping.findForward("showAddFormAsCI");
                	String path = af.getPath();
                	path = path + "?isServer=true" ;
                	af = new ActionForward(path);
                	return af;
            	}
            	return mapping.findForward("showAddFormForServer"); 
            }
            return mapping.findForward("showAddFormAsCI");
            
        }

        // Edit view: reached when no button matched, or after a save failure that fell through. A
        // wsId parameter loads the stored record into the form and request.
        String wsId = request.getParameter("wsId");
        if (wsId != null) {
            try {
            	request.setAttribute("isNewWorkstation", new Boolean(false));
            	request.setAttribute("assetID",wsId);
            	fillWSDetails(userForm, wsId ,udfVector, assudfVector, request);
            	// isActiveUser defaults to true and isAttachedAssetOwnedByInactiveUser to false
            	// when the form holds no user or asset after loading.
            	boolean isActiveUser = true;
            	if(userForm.getUser()!=null){
            	    isActiveUser = AssetUtil.getInstance().isActiveUser(new Long(userForm.getUser()));
                }
            	request.setAttribute("isActiveUser", isActiveUser);
            	boolean isAttachedAssetOwnedByInactiveUser = false;
            	if(userForm.getAsset()!=null){
            	    isAttachedAssetOwnedByInactiveUser = AssetUtil.getInstance().isAssetOwnedByInactiveUser(new Long(userForm.getAsset()));
                }
            	request.setAttribute("isAttachedAssetOwnedByInactiveUser", isAttachedAssetOwnedByInactiveUser);
            	
            	// The path carries the wsId so the form opens on this record.
            	ActionForward af = mapping.findForward("showAddFormAsCI");
            	String path = af.getPath();
            	path = path + "?wsId=" + wsId ;
            	af = new ActionForward(path);
            	return af;
            } 
            catch (ServiceDeskException sde) {
            	sde.printStackTrace();
            	// A missing record raises ER_NO_DATA_EXISTS from fillWSDetails and gets the
            	// no-workstation text; control then reaches the empty-form forward below.
            	Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noWSMsg");
                ht.put("ER_NO_DATA_EXISTS", msg);
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.fetchDeptProblem");
                ht.put("Default_Message", msg);
                AssetUtil.handleException(sde.getErrorCode(), request, ht); 
            } 
            catch (Exception e) {
            	e.printStackTrace();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.fetchDeptProblem");
                ServiceDeskUtil.addFailureMessage(request, msg, true);
                
            }
        }   
        // Default: the empty add form, with isServer=true in the path when CMDB is enabled and the
        // request or form is for a server.
        if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
        	ActionForward af = mapping.findForward("showAddFormAsCI");
        	if((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true")) || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
            	String path = af.getPath();
            	path = path + "?isServer=true" ;
            	af = new ActionForward(path);
            }
        	return af;
    	}
        return mapping.findForward("showAddFormAsCI");
    }
    
    
    /**
     * Loads the workstation with id wsId and copies its resource, location, hardware, network,
     * depreciation, cost, user-defined, virtualisation and ownership data into the form and
     * request attributes. It updates the selectedDataForSelect2 object that execute put on the
     * request, so it must run after that. Nothing happens when wsId is null; an id with no data
     * throws a ServiceDeskException carrying the ER_NO_DATA_EXISTS code.
     */
    public void fillWSDetails(AddWorkstationForm form, String wsId, Vector udfVector, Vector assudfVector, HttpServletRequest request)
            throws Exception {
        if (wsId != null) {
        	SDResourceBundle bnd = new SDResourceBundle(request);
        	// Default Select2 selections, built as object text with unquoted keys; each is
        	// replaced below when the record has a site, user, department or owning asset.
        	String selectedUserData = "{id : 0, name : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg")+"\"}";
        	String selectedDepartmentData = "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg")+"\"}";
        	String selectedSiteData = "{id : -1, text : \""+bnd.getString("sdp.admin.org.technician.organizationdefault")+"\"}";
        	String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
        	String selectedAssetData = "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.selectassetmsg")+"\"}";
        	Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            // && binds before ||, so this reads as MSP licensing, or restricted access without the
            // "Resources not in any site" role. In either case the site choices become the sites
            // the logged-in user may select and the no-site text is cleared.
            if(ServiceDeskUtil.getInstance().isMSPLicense()|| (ServiceDeskUtil.getInstance().isRestrictedAccess()) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            	selectedSiteData = Select2Util.getInstance().constructJSONData(ServiceDeskUtil.getInstance().getAllSitesToSelect(loggedInUserId, 1, null, null, true), true);
        		defaultSiteText = "";
    		}
        	// Workstation info, the details from getDetailsForTables and the hard-disk rows are
        	// merged into one DataObject, and the emptiness check runs on the merged result.
        	DataObject dObject = autil.getWorkstationInfo(new Long(wsId)); 
    		DataObject sysUserDO = AssetUtil.getInstance().getDetailsForTables(new Long(wsId));
			dObject.merge(sysUserDO);
			
			String[] hddTable ={"HardDiskInfo"};
    		DataObject hddDO = AssetUtil.getInstance().getHWInfo(hddTable, new Long(wsId));
			dObject.merge(hddDO);
			
        	if (dObject.isEmpty()) {
                ServiceDeskException sde = new ServiceDeskException("Data does not exist");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
        	Long resourceId = null;
        	// resourceId stays null when there is no Resources row and is then passed as-is to the
        	// location and cost lookups.
        	if(dObject.containsTable("Resources")){
        		Row resourceRow = dObject.getFirstRow("Resources");
        		form.setResourceTag((String)resourceRow.get("ASSETTAG"));
        		form.setResourceSlNo((String)resourceRow.get("SERIALNO"));
        		Long vendorId = (Long)resourceRow.get("VENDORID"); 
        		resourceId = (Long)resourceRow.get("RESOURCEID");
        		Long componentId = (Long)resourceRow.get("COMPONENTID");
        		Boolean isLoanableAsset = (Boolean)resourceRow.get("ISLOANABLE");
        		request.setAttribute("isLoanableAsset" , isLoanableAsset);    
        		if(componentId!=null){
        			form.setComponentID(componentId.toString());
        		}
        		if(vendorId!=null){
        			form.setVendor(vendorId.toString());
        			request.setAttribute("vendorId", vendorId);
 				}
        		
        		Long acqDate = (Long)resourceRow.get("ACQUISITIONDATE");
 				// A stored 0 is treated like null, meaning no date; other values are shown as
 				// yyyy-MM-dd.
 				if(acqDate != null && acqDate != 0){
 					form.setAcqDate(DateTime.longdateToString(acqDate,"yyyy-MM-dd"));
 				}
 				Long expiryDate = (Long)resourceRow.get("EXPIRYDATE");
 				if(expiryDate != null && expiryDate != 0){
 					form.setExpiryDate(DateTime.longdateToString(expiryDate,"yyyy-MM-dd"));
 				}
 				Long warrantyExpDate = (Long)resourceRow.get("WARRANTYEXPIRY");
 				if(warrantyExpDate !=null && warrantyExpDate != 0){
 					form.setWarrantyExpDate(DateTime.longdateToString(warrantyExpDate,"yyyy-MM-dd"));
 				}

        	}
        
        	if(dObject.containsTable("Barcodes")){
        		form.setBarCode((String)dObject.getFirstValue("Barcodes","BARCODE"));
        	}
        	
        	/**Getting location details start**/
 			Criteria c = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), resourceId, QueryConstants.EQUAL);
 			// The location row supplies the site and location text; when it is absent, neither the
 			// site nor the domain list is set here.
 			DataObject resourceLocationDO=DataAccessUtil.getInstance().get("ResourceLocation", c);
 			
 			if(resourceLocationDO.containsTable("ResourceLocation")) {
 				
 			    Row resourceLocationRow = resourceLocationDO.getFirstRow("ResourceLocation");
 			    Long siteId = (Long)resourceLocationRow.get("SITEID");
 			    	
 				/**
					 * method call to get site name for site id in "SDOrganization" table
					 */
				if(siteId !=null){
					
					// A site turns the site selection into a single entry for that site and
					// records its id as both the current and the previous site.
					Criteria c2 = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL);
					DataObject sdOrgDO=DataAccessUtil.getInstance().get("SDOrganization", c2);
					Row sdOrganizationRow= sdOrgDO.getFirstRow("SDOrganization");
					String siteName = (String)sdOrganizationRow.get("NAME");
					
					form.setSite(siteId.toString());
					form.setPreviousSite(siteId.toString());
					
					
					HashMap<Long,String> selectedData = new HashMap<Long,String>();
					selectedData.put(siteId, siteName);
					selectedSiteData = Select2Util.getInstance().constructJSONData(selectedData, true);
					request.setAttribute("selectedSiteId", siteId);
					request.setAttribute("selectedSiteName", siteName);
				}
				
				// execute has already set the domain list before calling this method, so this sets
				// the same list again.
				request.setAttribute("domainList", getDomainList(form));
				String location = (String) resourceLocationRow.get("LOCATION");
				
				if(location != null)
					form.setLocation(location);
 			}
				
 			/**Getting location details end**/
        	
        	Row tempRow = null;
        	if(dObject.containsTable("SystemInfo")){
	        	tempRow = dObject.getFirstRow("SystemInfo");
	        	form.setWsName((String) tempRow.get("WORKSTATIONNAME"));
	        	form.setWorkstationId(((Long)tempRow.get("WORKSTATIONID")).toString());
	        	// The description comes from the ciDescription request attribute, or an empty
	        	// string when it is absent.
	        	form.setCiDescription(request.getAttribute("ciDescription") == null ? "" : (String)request.getAttribute("ciDescription"));
	        	Boolean isServer = (Boolean)tempRow.get("ISSERVER");
	        	// For a workstation with a component the model shown is the component name; for a
	        	// server, or without a component, the MODEL column is used. Both values are
	        	// HTML-attribute encoded before they reach the form.
	        	if(form.getComponentID()!=null && !isServer){
	        		Long componentid = new Long(form.getComponentID());
		    		form.setWsModel(XSSEncoder.getInstance().encodeHTMLAttribute(AssetUtil.getInstance().getComponentName(componentid)));
	        	} else {
	        		form.setWsModel(XSSEncoder.getInstance().encodeHTMLAttribute((String)tempRow.get("MODEL")));
	        	}
	        	form.setServiceTag((String)tempRow.get("SERVICETAG"));
	        	form.setWsManufacturer((String) tempRow.get("MANUFACTURER"));
        	}
        	
        	// Each multi-row hardware table becomes parallel arrays with one slot per row in
        	// DataObject order, missing values turned into empty strings.
        	if(dObject.containsTable("ProcessorInfo")){
        		 String [] processorCore =new String[dObject.size("ProcessorInfo")];
        		 String [] processorType =new String[dObject.size("ProcessorInfo")];
                 String [] processorSpeed =new String[dObject.size("ProcessorInfo")];
                 String [] processorManufacturer =new String[dObject.size("ProcessorInfo")];
                 
                 Iterator itr = dObject.getRows("ProcessorInfo");
	          	 int i = 0;
	          	 while(itr.hasNext()){
	                 Row nwRow = (Row)itr.next();
	                 processorCore[i] = nwRow.get("NUMBEROFCORES") != null ? nwRow.get("NUMBEROFCORES").toString() : "";
	                 processorType[i] = nwRow.get("CPUNAME") != null ? (String)nwRow.get("CPUNAME") : "";
	                 processorSpeed[i] = nwRow.get("SPEED") != null ? nwRow.get("SPEED").toString() : "";
	                 processorManufacturer[i] = nwRow.get("VENDOR") != null ? (String)nwRow.get("VENDOR") : "";
	                 i++;
                 }
	          	 request.setAttribute("processorCore", processorCore);
	             request.setAttribute("processorType", processorType);
	             request.setAttribute("processorManufacturer", processorManufacturer);
	             request.setAttribute("processorSpeed", processorSpeed);
        	}
        	
    		if(dObject.containsTable("MotherBoardInfo")){
   		 		String [] motherboardSerialNumber =new String[dObject.size("MotherBoardInfo")];
   		 		String [] motherboardManufacturer =new String[dObject.size("MotherBoardInfo")];
   		 		String [] motherboardModel =new String[dObject.size("MotherBoardInfo")];
   		 		String [] motherboardProduct = new String[dObject.size("MotherBoardInfo")];
   		 		String [] motherboardVersion =new String[dObject.size("MotherBoardInfo")];
                String [] motherboardPartNo =new String[dObject.size("MotherBoardInfo")];
                String [] motherboardPrimaryBusType = new String[dObject.size("MotherBoardInfo")];
                String [] motherboardSecondaryBusType = new String[dObject.size("MotherBoardInfo")];
                String [] motherboardDeviceStatus = new String[dObject.size("MotherBoardInfo")];
                String [] motherboardDescription =new String[dObject.size("MotherBoardInfo")];
                 
                Iterator itr = dObject.getRows("MotherBoardInfo");
	          	int i = 0;
	          	while(itr.hasNext()){
	          		Row nwRow = (Row)itr.next();
	          		motherboardSerialNumber[i] = nwRow.get("SERIALNUMBER") != null ? nwRow.get("SERIALNUMBER").toString() : "";
	          		motherboardManufacturer[i] = nwRow.get("MANUFACTURER") != null ? nwRow.get("MANUFACTURER").toString() : "";
	          		motherboardModel[i] =  nwRow.get("MOTHERBOARDMODEL") != null ? nwRow.get("MOTHERBOARDMODEL").toString() : "";
	          		motherboardProduct[i] =nwRow.get("PRODUCT") != null ? nwRow.get("PRODUCT").toString() : "";
	          		motherboardVersion[i] = nwRow.get("VERSION") != null ? nwRow.get("VERSION").toString() : "";
	          		motherboardPartNo[i] = nwRow.get("PARTNUMBER") != null ? nwRow.get("PARTNUMBER").toString() : "";
	          		motherboardPrimaryBusType[i] = nwRow.get("PRIMARYBUSTYPE") != null ? nwRow.get("PRIMARYBUSTYPE").toString() : "";
	          		motherboardSecondaryBusType[i] = nwRow.get("SECONDARYBUSTYPE") != null ? nwRow.get("SECONDARYBUSTYPE").toString() : "";
	          		motherboardDeviceStatus[i] = nwRow.get("DEVICESTATUS") != null ? nwRow.get("DEVICESTATUS").toString() : "";
	          		motherboardDescription[i] = nwRow.get("DESCRIPTION") != null ? nwRow.get("DESCRIPTION").toString() : "";
	          		i++;
	          	}
	          	request.setAttribute("motherboardSerialNumber", motherboardSerialNumber);
	          	request.setAttribute("motherboardManufacturer", motherboardManufacturer);
	          	request.setAttribute("motherboardModel", motherboardModel);
	          	request.setAttribute("motherboardProduct", motherboardProduct);
	          	request.setAttribute("motherboardVersion", motherboardVersion);
	          	request.setAttribute("motherboardPartNo", motherboardPartNo);
	          	request.setAttribute("motherboardPrimaryBusType", motherboardPrimaryBusType);
	          	request.setAttribute("motherboardSecondaryBusType", motherboardSecondaryBusType);
	          	request.setAttribute("motherboardDeviceStatus", motherboardDeviceStatus);
	          	request.setAttribute("motherboardDescription", motherboardDescription);
        	} 
        	
        	// Capacities go through convertIntoGB; a null capacity leaves that slot null rather
        	// than empty.
        	if(dObject.containsTable("HardDiskInfo")){
        		
        		int noOfHardDisk=dObject.size("HardDiskInfo");
        		              
        		if(noOfHardDisk>0){                 	

        			String [] hddModel =new String[noOfHardDisk];
        			String [] hddSerialNumber =new String[noOfHardDisk];
        			String [] hddCapacity = new String[noOfHardDisk];
        			
        			Iterator itr = dObject.getRows("HardDiskInfo");
        			int i = 0;
        			while(itr.hasNext()){
        				Row hddRow = (Row)itr.next();
        				hddModel[i] = hddRow.get("MODELNUMBER") != null ? hddRow.get("MODELNUMBER").toString() : "";
        				hddSerialNumber[i] = hddRow.get("SERIALNUMBER") != null ? (String)hddRow.get("SERIALNUMBER") : "";
        				Long capacity = (Long) hddRow.get("CAPACITY");
        				if(capacity!=null){
                     	   	hddCapacity[i] = autil.convertIntoGB(capacity);
                        }
        				i++;
        			}
        			request.setAttribute("hddModel", hddModel);
        			request.setAttribute("hddSerialNumber", hddSerialNumber);
        			request.setAttribute("hddCapacity", hddCapacity);
        			
        		}
        	}
            // Only the first MemoryInfo row is read, and each memory figure is converted with
            // convertIntoGB when present.
            if(dObject.containsTable("MemoryInfo")){
            	tempRow = dObject.getFirstRow("MemoryInfo");
                Long tempLong = (Long) tempRow.get("TOTALMEMORY");
                if(tempLong != null){
                    form.setMemoryCapacity(autil.convertIntoGB(tempLong));
                }
                tempLong = (Long) tempRow.get("VIRTUALMEMORY");
                if(tempLong != null){
					form.setVirtualCapacity(autil.convertIntoGB(tempLong));
                }
            }
            
            if(dObject.containsTable("OsInfo")){
            	tempRow = dObject.getFirstRow("OsInfo");
            	form.setOsName((String) tempRow.get("OSNAME"));
                form.setOsServicePack((String) tempRow.get("SERVICEPACK"));
            }
            
            if(dObject.containsTable("NetworkInfo")){
            	 String [] ipAddress =new String[dObject.size("NetworkInfo")];
        		 String [] macAddress =new String[dObject.size("NetworkInfo")];
                 String [] nicInfo =new String[dObject.size("NetworkInfo")];
                 String [] gateWay = new String[dObject.size("NetworkInfo")];
                 String [] netAddress = new String[dObject.size("NetworkInfo")];
                 String [] dhcpEnabled = new String[dObject.size("NetworkInfo")];
                 String [] dhcpServer =  new String[dObject.size("NetworkInfo")];
                 String [] ipNetmask =  new String[dObject.size("NetworkInfo")];  
                 Iterator itr = dObject.getRows("NetworkInfo");
	          	 int i = 0;
	          	while(itr.hasNext()){
	                 Row nwRow = (Row)itr.next();
	                 ipAddress[i] = nwRow.get("IPADDRESS") != null ? (String)nwRow.get("IPADDRESS") : "";
	                 macAddress[i] = nwRow.get("MACADDRESS") != null ? (String)nwRow.get("MACADDRESS") : "";
	                 nicInfo[i] = nwRow.get("NICNAME") != null ? (String)nwRow.get("NICNAME") : "";
	                 gateWay[i] = nwRow.get("GATEWAY") != null ? (String)nwRow.get("GATEWAY") : "";
	                 netAddress[i] = nwRow.get("NETWORK") != null ? (String)nwRow.get("NETWORK") : "";
	                 // ISDHCP is copied as it is, without the null-to-empty rule the other network
	                 // columns get.
	                 dhcpEnabled[i] = (String)nwRow.get("ISDHCP");
	                 dhcpServer[i] =  nwRow.get("DHCPSERVER") != null ? (String)nwRow.get("DHCPSERVER") : "";
	                 ipNetmask[i] =  nwRow.get("IPNETMASK") != null ? (String)nwRow.get("IPNETMASK") : "";
	                 i++;
                 }
                 request.setAttribute("ipAddress", ipAddress);
                 request.setAttribute("macAddress", macAddress);
                 request.setAttribute("nicInfo", nicInfo);
                 request.setAttribute("gateWay", gateWay);
                 request.setAttribute("netAddress", netAddress);
                 request.setAttribute("dhcpEnabled", dhcpEnabled);
                 request.setAttribute("dhcpServer", dhcpServer);
                 request.setAttribute("ipNetmask", ipNetmask);
                 // The network arrays go on the form as well as on the request, under the same
                 // names setIPAddressToForm uses.
                 form.setIpAddress(ipAddress);
                 form.setMacAddress(macAddress);
                 form.setNicInfo(nicInfo);
                 form.setGateway(gateWay);
                 form.setNetAddress(netAddress);
                 form.setDhcpEnabled(dhcpEnabled);
                 form.setDhcpServer(dhcpServer);
                 form.setIpNetmask(ipNetmask);
            }
            if(dObject.containsTable("NetworkDnsInfo")){
           	 	String [] dnsServer =new String[dObject.size("NetworkDnsInfo")];
           	 	Iterator itr = dObject.getRows("NetworkDnsInfo");
	          	 int i = 0;
	          	while(itr.hasNext()){
	                 Row nwRow = (Row)itr.next();
	                 dnsServer[i] = nwRow.get("DNSSERVERNAME") != null ? (String)nwRow.get("DNSSERVERNAME") : "";
	                 i++;
                 }
                 form.setDnsServer(dnsServer);
                 request.setAttribute("dnsServer", dnsServer);
            }
            
            if(dObject.containsTable("MonitorInfo")){
            	 String [] monitorType =new String[dObject.size("MonitorInfo")];
        		 String [] monitorManufacturer =new String[dObject.size("MonitorInfo")];
                 String [] monitorSerialNumber =new String[dObject.size("MonitorInfo")];
                 Iterator itr = dObject.getRows("MonitorInfo");
	          	 int i = 0;
	          	while(itr.hasNext()){
	                 Row nwRow = (Row)itr.next();
	                 monitorType[i] = nwRow.get("MONITORTYPE") != null ? (String)nwRow.get("MONITORTYPE") : "";
	                 monitorManufacturer[i] = nwRow.get("MANUFACTURER") != null ? (String)nwRow.get("MANUFACTURER") : "";
	                 monitorSerialNumber[i] = nwRow.get("SERIALNUMBER") != null ? (String)nwRow.get("SERIALNUMBER") : "";
	                 i++;
                 }
                 request.setAttribute("monitorType", monitorType);
                 request.setAttribute("monitorManufacturer", monitorManufacturer);
                 request.setAttribute("monitorSerialNumber", monitorSerialNumber);
                 form.setMonitorType(monitorType);
                 form.setMonitorManufacturer(monitorManufacturer);
                 form.setMonitorSerialNumber(monitorSerialNumber);
            }
            
            if(dObject.containsTable("KeyboardInfo")){
            	tempRow = dObject.getFirstRow("KeyboardInfo");
                form.setKeyboardType((String) tempRow.get("KEYBOARDTYPE"));
                form.setKeyboardManufacturer((String) tempRow.get("MANUFACTURER"));
                form.setKeyboardSerialNumber((String) tempRow.get("KEYBOARDSERIALNUMBER"));
            }
            
            if(dObject.containsTable("MouseInfo")){
            	tempRow = dObject.getFirstRow("MouseInfo");
                form.setMouseType((String) tempRow.get("MOUSETYPE"));
                form.setMouseManufacturer((String) tempRow.get("MOUSEMANUFACTURER"));
                form.setMouseSerialNumber((String) tempRow.get("MOUSESERIALNUMBER"));
            }
            if(dObject.containsTable("SystemUserInfo")){
            	tempRow = dObject.getFirstRow("SystemUserInfo");
                form.setComments((String) tempRow.get("COMMENTS"));
            }
            
            if(dObject.containsTable("SystemInfoDomain")){
            	tempRow = dObject.getFirstRow("SystemInfoDomain");
            	form.setDomain(((Long)tempRow.get("DOMAINID")).toString());
            }

            //For Getting Asset's Depreciation Details
            DataObject editAssetDO = AssetUtil.getInstance().getResourceDetails(new Long(wsId));
			// Depreciation display requires ISDEPRECIATIONCONFIGURED to be true. With a
			// ResourceDepreciation table the asset's own settings are shown as assetLevel;
			// otherwise the settings of the resource's component are looked up and shown as
			// productLevel.
			Row editAssetRow = editAssetDO.getFirstRow("Resources");
			Boolean isdepreciationConfigured = (Boolean) editAssetRow.get("ISDEPRECIATIONCONFIGURED");
			if(isdepreciationConfigured){
				if(editAssetDO.containsTable("ResourceDepreciation")){
					request.setAttribute("isLevel","assetLevel");
					Row depRow = editAssetDO.getFirstRow("DepreciationDetails");
					Long depreciationTypeId = (Long) depRow.get("DEPRECIATIONTYPEID");
					if(depreciationTypeId!=null){
						request.setAttribute("enableDepreciation","true");
						String DepreciationTypeId = depreciationTypeId.toString();
						form.setDepreciationTypeId(DepreciationTypeId);
						if(editAssetDO.containsTable("DepreciationType")){
							Row deptRow = editAssetDO.getFirstRow("DepreciationType");
							String depreciationType = (String) deptRow.get("DEPRECIATIONTYPE");
							
							if(depreciationType != null && !depreciationType.trim().equals("")){
										
								Double SalvageValue = (Double) depRow.get("SALVAGEVALUE");
								if(SalvageValue != null){
									String salvageValue = SalvageValue.toString();
									// The salvage value is formatted through POUtil.format before
									// it reaches the form.
									form.setSalvageValue(new POUtil().format(new Double(salvageValue),2,2));
								}
								Long UsefulLife = (Long) depRow.get("USEFULLIFE");
								// The radio defaults to UsefulLife. Declining Balance with a
								// percentage selects DeclinePercent, Straight Line with a
								// percentage selects DepreciationPercent, and the useful life is
								// copied whenever it is set.
								String depreciationTypeRadio = "UsefulLife";
								if(depreciationType.equals("Declining Balance") && (Double) depRow.get("DEPRECIATIONPERCENT")!=null){
									Double DeclinePercent = (Double) depRow.get("DEPRECIATIONPERCENT");
									if(DeclinePercent!=null){
										String declinePercent = AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
										depreciationTypeRadio = "DeclinePercent";
										form.setDeclinePercent(declinePercent);
									}
									if(UsefulLife!=null){
										String usefulLife = UsefulLife.toString();
										form.setUsefulLife(usefulLife);
									}
									form.setDepreciationTypeRadio(depreciationTypeRadio);
								}
								else if(depreciationType.equals("Straight Line") && (Double) depRow.get("DEPRECIATIONPERCENT")!=null){
									Double DepreciationPercent = (Double) depRow.get("DEPRECIATIONPERCENT");
									if(DepreciationPercent!=null){
										String depreciationPercent = AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
										depreciationTypeRadio = "DepreciationPercent";
										form.setDepreciationPercent(depreciationPercent);
									}
									if(UsefulLife!=null){
										String usefulLife = ((Long) depRow.get("USEFULLIFE")).toString();
										form.setUsefulLife(usefulLife);
									}
									form.setDepreciationTypeRadio(depreciationTypeRadio);
								}
								else if(UsefulLife!=null){
									String usefulLife = UsefulLife.toString();
									form.setDepreciationTypeRadio(depreciationTypeRadio);
									form.setUsefulLife(usefulLife);
								}
								request.setAttribute("depreciationTypeRadio", depreciationTypeRadio);
							}
						}
					}
				}
				else{
					// The component comes from the ComponentDefinition table of the resource
					// details, and its product details supply the depreciation rows.
					Long resCompId = (Long) editAssetDO.getFirstValue("ComponentDefinition", "COMPONENTID");
					DataObject resourceCompDepDO = AssetUtil.getInstance().getProductDetails(resCompId);
					if(resourceCompDepDO.containsTable("ComponentDepreciation")){
						request.setAttribute("isLevel","productLevel");
						Row depRow = resourceCompDepDO.getFirstRow("DepreciationDetails");	
						Long depreciationTypeId = (Long) depRow.get("DEPRECIATIONTYPEID");
						if(depreciationTypeId!=null){
							request.setAttribute("enableDepreciation","true");
							String DepreciationTypeId = depreciationTypeId.toString();
							form.setDepreciationTypeId(DepreciationTypeId);
							if(resourceCompDepDO.containsTable("DepreciationType")){
								Row deptRow = resourceCompDepDO.getFirstRow("DepreciationType");
								String depreciationType = (String) deptRow.get("DEPRECIATIONTYPE");
								
								if(depreciationType != null && !depreciationType.trim().equals("")){
											
									Double SalvageValue = (Double) depRow.get("SALVAGEVALUE");
									if(SalvageValue != null){
										String salvageValue = SalvageValue.toString();
										form.setSalvageValue(new POUtil().format(new Double(salvageValue),2,2));
									}
									Long UsefulLife = (Long) depRow.get("USEFULLIFE");
									String depreciationTypeRadio = "UsefulLife";
									if(depreciationType.equals("Declining Balance") && (Double) depRow.get("DEPRECIATIONPERCENT")!=null){
										Double DeclinePercent = (Double) depRow.get("DEPRECIATIONPERCENT");
										if(DeclinePercent!=null){
											String declinePercent = AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
											depreciationTypeRadio = "DeclinePercent";
											form.setDeclinePercent(declinePercent);
										}
										if(UsefulLife!=null){
											String usefulLife = UsefulLife.toString();
											form.setUsefulLife(usefulLife);
										}
										form.setDepreciationTypeRadio(depreciationTypeRadio);
									}
									if(depreciationType.equals("Straight Line") && (Double) depRow.get("DEPRECIATIONPERCENT")!=null){
										Double DepreciationPercent = (Double) depRow.get("DEPRECIATIONPERCENT");
										if(DepreciationPercent!=null){
											String depreciationPercent = AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
											depreciationTypeRadio = "DepreciationPercent";
											form.setDepreciationPercent(depreciationPercent);
										}
										if(UsefulLife!=null){
											String usefulLife = UsefulLife.toString();
											form.setUsefulLife(usefulLife);
										}
										form.setDepreciationTypeRadio(depreciationTypeRadio);
									}
									else if(UsefulLife!=null){
										String usefulLife = UsefulLife.toString();
										form.setDepreciationTypeRadio(depreciationTypeRadio);
										form.setUsefulLife(usefulLife);
									}
									request.setAttribute("depreciationTypeRadio", depreciationTypeRadio);
								}
							}
						}
					}
				}
			}
			// For Getting Asset's Purchase Cost 
			Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
			// Purchase cost is the ResourceCost row whose cost factor is "Purchase Cost" and whose
			// resource is this one, formatted with getNumberInDecimalFormat for both the request
			// and the form.
			Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId,QueryConstants.EQUAL);
			criteria_costFactor = criteria_costFactor.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
			DataObject daob = DBUtilities.getInstance().getRows("ResourceCost",criteria_costFactor);
			if(daob.containsTable("ResourceCost")){
				Row costRow = daob.getFirstRow("ResourceCost");
				Double assetPrice = (Double)costRow.get("COST");
				request.setAttribute("purchaseCost",AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
				form.setAssetPrice(AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
			}
        	
            // Stored user-defined values are copied onto the form only for the definitions execute
            // loaded and passed in.
            if(udfVector.size() > 0){
				ServiceDeskUtil.getInstance().setUDFColumValues("Workstation_Fields", udfVector, resourceId, form);
            } 
            
            if(assudfVector.size() > 0){
				ServiceDeskUtil.getInstance().setAssetUDFColumValues("Resource_Fields", assudfVector, new Long(wsId), form);
            } 
            
            // VMHosts is checked first, so a record with both tables is shown as a host. For a
            // virtual machine the host's workstation name is looked up by its id.
            if(dObject.containsTable("VMHosts")) {
            	form.setIsVMHost("true");
            	Long allowedVMs =(Long)dObject.getFirstValue("VMHosts", "ALLOWEDVMS");
            	if(allowedVMs != null)
            		form.setAllowedVMs(allowedVMs+"");
            }else if(dObject.containsTable("VMInfo")) {
            	form.setIsVirtualMachine("true");
            	Long hostId =(Long)dObject.getFirstValue("VMInfo", "HOSTID");
            	if(hostId != null) {
					form.setVmHost(hostId+"");
					String hostName = (String)DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"), hostId, QueryConstants.EQUAL), "WORKSTATIONNAME");
					form.setSelectedVMHost(hostName);
            	}
            }
            
            DataObject resourceDO = autil.getResourceDetails(new Long(wsId));
            // The state decides whether ownership is shown: user, department, asset and lease
            // details are read only when isOwnershipEnabled is true for this state.
            Long stateId = (Long) resourceDO.getFirstValue("ResourceState", "RESOURCESTATEID");
            request.setAttribute("ResourceStates", autil.getResourceState());
			request.setAttribute("resourceStateJSON",ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
            form.setResourceState(stateId.toString());
            Boolean isOwnershipEnabled=ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
            if(isOwnershipEnabled){
            	request.setAttribute("isActive", "true");
                if(resourceDO.containsTable("ResourceOwner")){
                	Select2Util select2UtilObj = new Select2Util();
                    // A user owner sets Assign and fills the user selection with the id and
                    // FIRST_NAME as a JSONObject string.
                    if(resourceDO.containsTable("AaaUser")){
                    	Row aaaUserRow = resourceDO.getFirstRow("AaaUser");
                        Long userId = (Long)aaaUserRow.get("USER_ID");
                        String userName =(String) aaaUserRow.get("FIRST_NAME");
                        form.setUser(userId.toString());
                        form.setAssignedType("Assign");
                        
                        JSONObject userMap = new JSONObject();
    					userMap.put("id", userId);
    					userMap.put("name", userName);
    					selectedUserData = userMap.toString();
                        request.setAttribute("OwnershipType", "Assign");
                        request.setAttribute("isActive", "true");
                    }
                    if(resourceDO.containsTable("DepartmentDefinition")){
                    	Row deptRow = resourceDO.getFirstRow("DepartmentDefinition");
                        Long deptId = (Long) deptRow.get("DEPTID");
                        form.setDepartment(deptId.toString());
                        String deptName = ((String)deptRow.get("DEPTNAME"));
   					HashMap<Long,String> selectedData = new HashMap<Long,String>();	
   					
   					// The department label gets its site name appended when there is one; for
   					// example department Sales with site North becomes "Sales, North".
   					if(resourceDO.containsTable("deptSite")) {
   						Row deptSiteRow = resourceDO.getFirstRow("deptSite");
   						String deptSiteName = (String)deptSiteRow.get("NAME");
   						if(deptSiteName != null && !"".equals(deptSiteName.trim())) {
   							deptName += ", "+ deptSiteName;
   						}
   					}
   					
   					selectedData.put(deptId, deptName);
   					selectedDepartmentData = select2UtilObj.constructJSONData(selectedData, true);
                        form.setAssignedType("Assign");
                        request.setAttribute("OwnershipType", "Assign");
                        request.setAttribute("isActive", "true");
                    }
                    // An owning asset sets the assigned type to Associate after the user and
                    // department steps, so a record with both a department and an owning asset
                    // ends as Associate.
                    if (resourceDO.containsTable("AssetToAssetResource")){
                    	Row assetRow = resourceDO.getFirstRow("AssetToAssetResource");
                        Long ownerRId  = (Long)assetRow.get("RESOURCEID");
                        form.setAsset(ownerRId.toString());
                        form.setAssignedType("Associate");
                        
                        HashMap<Long,String> selectedData = new HashMap<Long,String>();
                        selectedData.put(ownerRId, (String)assetRow.get("RESOURCENAME"));
        				selectedAssetData = select2UtilObj.constructJSONData(selectedData, true);
                        request.setAttribute("OwnershipType", "Associate");
                        request.setAttribute("isActive", "true");
                    }
                    Long siteId=null;
                    if(form.getSite()!=null){
                    	siteId = new Long(form.getSite());
                    }
                	if("Assign".equals(form.getAssignedType())){
                        Long deptId =null;
                        if(form.getDepartment()!=null){
                        	deptId = new Long(form.getDepartment());
                        }
                    }

					// Lease start and end are kept as the raw numbers and also formatted through
					// CMDBUtil.getClientTime with the pattern dd MMM yyyy, HH:mm:ss, with N/A
					// passed as its fallback text.
					if(resourceDO.containsTable("ResourceLease")) {
						request.setAttribute("isLeased", "true");
						Row resourceLeaseRow = resourceDO.getFirstRow("ResourceLease");
						Long startTime = (Long) resourceLeaseRow.get("STARTTIME");
						Long endTime = (Long) resourceLeaseRow.get("ENDTIME");
						form.setIsLeased("true");
						
						if(startTime != null){
							String startTimeSt = CMDBUtil.getClientTime(ServiceDeskUtil.getInstance().getUserId(), startTime, "N/A", "dd MMM yyyy, HH:mm:ss") ;
							form.setLeaseStart(startTime.toString());
							form.setLeaseStart_Display(startTimeSt);
                    	}
						if(endTime != null){
							String endTimeSt = CMDBUtil.getClientTime(ServiceDeskUtil.getInstance().getUserId(), endTime, "N/A", "dd MMM yyyy, HH:mm:ss") ;
							form.setLeaseEnd(endTime.toString());
							form.setLeaseEnd_Display(endTimeSt);
                    	}
                    }
            }
			}
            // isAssetAttached is set as a string; siteId is set only when the form holds a site.
            boolean isAssetAttached = autil.isAssetAttached(new Long(wsId));
            request.setAttribute("isAssetAttached", String.valueOf(isAssetAttached));
            Long siteId = null;
            if(form.getSite() != null){
            	siteId = new Long(form.getSite());
            	request.setAttribute("siteId", siteId);
            }
            // The JSONObject placed on the request by execute is updated in place with the final
            // selections and stored again.
            JSONObject selectedDataForSelect2 = (JSONObject)request.getAttribute("selectedDataForSelect2");
			selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
			selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
			selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
			selectedDataForSelect2.put("selectedUserData", selectedUserData);
			selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData);
			request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
        }
    }
    
    /**
     * Sets the lists and defaults needed to redisplay the workstation form
     *
     * @param request
     * @param userForm
     * @param wsId
     * @throws Exception
     */
    public void GetDomainEntry(HttpServletRequest request, AddWorkstationForm userForm, String wsId) throws Exception {
        // Rebuilds the same lists as the shared setup in execute after a failed add or save.
        // isServer counts as set for any value other than "false" after trimming.
        String isServer = request.getParameter("isServer");
        if(isServer != null && !isServer.trim().equals("false")){
			HashMap allComponent = autil.getAllWSServerComponent();
            userForm.setIsServer("true");
			ServiceDeskUtil.getAsArrayList(allComponent, request, "componentArrayList");
 		}
        Long workstationId=null;
        if(wsId != null) {
        	workstationId = new Long(wsId);
        }
        request.setAttribute("domainList", getDomainList(userForm));
        request.setAttribute("vendorList", VendorUtil.getInstance().getActiveVendors(null));
        request.setAttribute("ResourceStates", autil.getResourceState());
		request.setAttribute("resourceStateJSON",ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
        request.setAttribute("isNewWorkstation", new Boolean(true));
        
        // A non-null wsId must parse as a Long; its CI type then decides whether server models are
        // offered.
        if((isServer != null && !isServer.trim().equals("false")) || (workstationId!=null && CMDBUtil.getInstance().isServerForCIType(CMDBUtil.getInstance().getCITypeIdForResource(workstationId)))){
        	request.setAttribute("WSmodelList", autil.getAllWSAndServerModel());
        } else {
        	request.setAttribute("WSmodelList", autil.getAllWSModel());
        }    	
        userForm.setOwnerType("Asset");
        userForm.setAssignedType("Assign");
    }

    /**
     * The form argument is not read; the list comes from AssetUtil.getDomains through the autil
     * field.
     */
    protected ArrayList getDomainList(AddWorkstationForm form) throws Exception {
        return autil.getDomains();
    }
    /**
     * Collects the numbered network rows from the request. A row counts when a parameter whose
     * name contains ipAddress has a first value that is neither empty nor "-"; the text after the
     * first underscore is its row id. For example ipAddress_2 with a value and an empty
     * ipAddress_7 yield only id 2, whose macAddress_2, gateway_2 and other fields fill slot 0 of
     * each array.
     */
    private AddWorkstationForm setIPAddressToForm(AddWorkstationForm userForm,HttpServletRequest request,boolean isSetAttribute) throws Exception{
       	Map map = request.getParameterMap();
		Vector ids = new Vector();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()) {
			String formElementName = (String)it.next();
			String[] values = (String[])map.get(formElementName);			
			String value = "-";
			if(values!=null) {
				value = values[0];
			}			
			if(formElementName.indexOf("ipAddress")!=-1 && !value.equals("-") && !value.equals("")) {
				String[] tmpparams = formElementName.split("_");
				ids.add(tmpparams[1]);
			}				
		}	
		// The ids are sorted as strings, so rows 2 and 10 come out as 10 then 2. The other row
		// helpers do not sort and follow the parameter map's iteration order.
		Collections.sort(ids);
 		String [] ipAddress =new String[ids.size()];
		String [] macAddress =new String[ids.size()];
		String [] nicInfo =new String[ids.size()];
		String [] dnsServer =new String[ids.size()];
		String [] gateway =new String[ids.size()];
		String [] dhcpEnabled =new String[ids.size()];
		String [] dhcpServer =new String[ids.size()];
		String [] netAddress =new String[ids.size()];
		String [] ipNetmask =new String[ids.size()];
		
		for(int i=0;i<ids.size();i++) {
			String id = (String)ids.get(i);
			String ipAddressStr="ipAddress_"+id;
			String macAddressStr="macAddress_"+id;
			String nicInfoStr="nicInfo_"+id;
			String dnsServerStr="dnsServer_"+id;
			String gatewayStr="gateway_"+id;
			String dhcpEnabledStr="dhcpEnabled_"+id;
			String dhcpServerStr="dhcpServer_"+id;
			String netAddressStr="netAddress_"+id;
			String ipNetmaskStr="ipNetmask_"+id;
			
			ipAddress[i] = request.getParameter(ipAddressStr);
			ipNetmask[i] = request.getParameter(ipNetmaskStr);
			macAddress[i] = request.getParameter(macAddressStr);
			nicInfo[i] = request.getParameter(nicInfoStr);
			dnsServer[i] = request.getParameter(dnsServerStr);
			gateway[i] = request.getParameter(gatewayStr);
			// DHCP counts as on for any posted value except "false"; when it is off, the DHCP
			// server entry is blanked.
			if(request.getParameter(dhcpEnabledStr)!=null && !"false".equals(request.getParameter(dhcpEnabledStr))){
				dhcpEnabled[i]="true";
				dhcpServer[i]=request.getParameter(dhcpServerStr);
			}
			else{
				dhcpEnabled[i]="false";
				dhcpServer[i]="";
			}
			netAddress[i] = request.getParameter(netAddressStr);
		}	
		userForm.setIpAddress(ipAddress);
		userForm.setMacAddress(macAddress);
		userForm.setNicInfo(nicInfo);
		userForm.setDnsServer(dnsServer);
		userForm.setGateway(gateway);
		userForm.setDhcpEnabled(dhcpEnabled);
		userForm.setDhcpServer(dhcpServer);
		userForm.setNetAddress(netAddress);
		userForm.setIpNetmask(ipNetmask);
		
		// Request attributes are set only when asked, using the names fillWSDetails uses,
		// including gateWay.
		if(isSetAttribute){
			request.setAttribute("ipAddress", ipAddress);
			request.setAttribute("macAddress", macAddress);
			request.setAttribute("nicInfo", nicInfo);
			request.setAttribute("dnsServer", dnsServer);
			request.setAttribute("gateWay", gateway);
			request.setAttribute("dhcpEnabled", dhcpEnabled);
			request.setAttribute("dhcpServer", dhcpServer);
			request.setAttribute("netAddress", netAddress);
			request.setAttribute("ipNetmask", ipNetmask);
        }
    return userForm;
    }
    
    /**
     * Same pattern as the network helper, with rows identified by non-empty processorType
     * parameters and no sorting.
     */
    private AddWorkstationForm setProcDetailsToForm(AddWorkstationForm userForm,HttpServletRequest request,boolean isSetAttribute) throws Exception{
       	Map map = request.getParameterMap();
		Vector ids = new Vector();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()) {
			String formElementName = (String)it.next();
			String[] values = (String[])map.get(formElementName);			
			String value = "-";
			if(values!=null) {
				value = values[0];
			}			
			if(formElementName.indexOf("processorType")!=-1 && !value.equals("-") && !value.equals("")) {
				String[] tmpparams = formElementName.split("_");
				ids.add(tmpparams[1]);
			}				
		}	
 		String [] processorCore =new String[ids.size()];
 		String [] processorType =new String[ids.size()];
        String [] processorSpeed =new String[ids.size()];
        String [] processorManufacturer =new String[ids.size()];
        
        for(int i=0;i<ids.size();i++) {
			String id = (String)ids.get(i);
			String processorCoreStr="processorCore_"+id;
			String processorTypeStr="processorType_"+id;
			String processorSpeedStr="processorSpeed_"+id;
			String processorManufacturerStr="processorManufacturer_"+id;			
			
			processorCore[i] = request.getParameter(processorCoreStr);
			processorType[i] = request.getParameter(processorTypeStr);
			processorSpeed[i] = request.getParameter(processorSpeedStr);
			processorManufacturer[i] = request.getParameter(processorManufacturerStr);
		}	
		userForm.setProcessorCore(processorCore);
		userForm.setProcessorType(processorType);
		userForm.setProcessorSpeed(processorSpeed);
		userForm.setProcessorManufacturer(processorManufacturer);
		
		if(isSetAttribute){
			request.setAttribute("processorCore", processorCore);
			request.setAttribute("processorType", processorType);
			request.setAttribute("processorSpeed", processorSpeed);
			request.setAttribute("processorManufacturer", processorManufacturer);
        }
    return userForm;
    }
    
    /**
     * Same pattern, with rows identified by non-empty motherboardProduct parameters; a row without
     * a product is dropped even if its other fields are filled.
     */
    private AddWorkstationForm setMotherboardDetailsToForm(AddWorkstationForm userForm,HttpServletRequest request,boolean isSetAttribute) throws Exception{
       	Map map = request.getParameterMap();
		Vector ids = new Vector();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()) {
			String formElementName = (String)it.next();
			String[] values = (String[])map.get(formElementName);			
			String value = "-";
			if(values!=null) {
				value = values[0];
			}			
			if(formElementName.indexOf("motherboardProduct")!=-1 && !value.equals("-") && !value.equals("")) {
				String[] tmpparams = formElementName.split("_");
				ids.add(tmpparams[1]);
			}				
		}	
 		String [] motherboardSerialNumber =new String[ids.size()];
 		String [] motherboardManufacturer =new String[ids.size()];
 		String [] motherboardProduct =new String[ids.size()];
        String [] motherboardModel =new String[ids.size()];
        String [] motherboardVersion =new String[ids.size()];
        String [] motherboardPartNo =new String[ids.size()];
        String [] motherboardPrimaryBusType =new String[ids.size()];
        String [] motherboardSecondaryBusType =new String[ids.size()];
        String [] motherboardDeviceStatus =new String[ids.size()];
        String [] motherboardDescription =new String[ids.size()];
        
        for(int i=0;i<ids.size();i++) {
			String id = (String)ids.get(i);
			String motherboardSerialNumberStr="motherboardSerialNumber_"+id;
			String motherboardManufacturerStr="motherboardManufacturer_"+id;
			String motherboardProductStr="motherboardProduct_"+id;
			String motherboardModelStr="motherboardModel_"+id;
			String motherboardVersionStr="motherboardVersion_"+id;
			String motherboardPartNoStr="motherboardPartNo_"+id;			
			String motherboardPrimaryBusTypeStr="motherboardPrimaryBusType_"+id;
			String motherboardSecondaryBusTypeStr="motherboardSecondaryBusType_"+id;
			String motherboardDeviceStatusStr="motherboardDeviceStatus_"+id;
			String motherboardDescriptionStr="motherboardDescription_"+id;
			
			motherboardSerialNumber[i] = request.getParameter(motherboardSerialNumberStr);
			motherboardManufacturer[i] = request.getParameter(motherboardManufacturerStr);
			motherboardProduct[i] = request.getParameter(motherboardProductStr);
			motherboardModel[i] = request.getParameter(motherboardModelStr);
			motherboardVersion[i] = request.getParameter(motherboardVersionStr);
			motherboardPartNo[i] = request.getParameter(motherboardPartNoStr);
			motherboardPrimaryBusType[i] = request.getParameter(motherboardPrimaryBusTypeStr);
			motherboardSecondaryBusType[i] = request.getParameter(motherboardSecondaryBusTypeStr);
			motherboardDeviceStatus[i] = request.getParameter(motherboardDeviceStatusStr);
			motherboardDescription[i] = request.getParameter(motherboardDescriptionStr);
		}	
		userForm.setMotherboardSerialNumber(motherboardSerialNumber);
		userForm.setMotherboardManufacturer(motherboardManufacturer);
		userForm.setMotherboardProduct(motherboardProduct);
		userForm.setMotherboardModel(motherboardModel);
		userForm.setMotherboardVersion(motherboardVersion);
		userForm.setMotherboardPartNo(motherboardPartNo);
		userForm.setMotherboardPrimaryBusType(motherboardPrimaryBusType);
		userForm.setMotherboardSecondaryBusType(motherboardSecondaryBusType);
		userForm.setMotherboardDeviceStatus(motherboardDeviceStatus);
		userForm.setMotherboardDescription(motherboardDescription);
		
		if(isSetAttribute){
			request.setAttribute("motherboardSerialNumber", motherboardSerialNumber);
			request.setAttribute("motherboardManufacturer", motherboardManufacturer);
			request.setAttribute("motherboardProduct", motherboardProduct);
			request.setAttribute("motherboardModel", motherboardModel);
			request.setAttribute("motherboardVersion", motherboardVersion);
			request.setAttribute("motherboardPartNo", motherboardPartNo);
			request.setAttribute("motherboardPrimaryBusType", motherboardPrimaryBusType);
			request.setAttribute("motherboardSecondaryBusType", motherboardSecondaryBusType);
			request.setAttribute("motherboardDeviceStatus", motherboardDeviceStatus);
			request.setAttribute("motherboardDescription", motherboardDescription);
        }
    return userForm;
    }
    
    /**
     * Rows are identified by non-empty hardDiskCapacity parameters; the request attributes use the
     * hdd names that fillWSDetails sets.
     */
    private AddWorkstationForm setHDDDetailsToForm(AddWorkstationForm userForm,HttpServletRequest request,boolean isSetAttribute) throws Exception{
       	Map map = request.getParameterMap();
		Vector ids = new Vector();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()) {
			String formElementName = (String)it.next();
			String[] values = (String[])map.get(formElementName);			
			String value = "-";
			if(values!=null) {
				value = values[0];
			}			
			if(formElementName.indexOf("hardDiskCapacity")!=-1 && !value.equals("-") && !value.equals("")) {
				String[] tmpparams = formElementName.split("_");
				ids.add(tmpparams[1]);
			}				
		}	
 		String [] hardDiskModel =new String[ids.size()];
 		String [] hardDiskSerialNumber =new String[ids.size()];
 		String [] hardDiskCapacity = new String[ids.size()];
        
        for(int i=0;i<ids.size();i++) {
			String id = (String)ids.get(i);
			String hardDiskModelStr="hardDiskModel_"+id;
			String hardDiskSerialNumberStr="hardDiskSerialNumber_"+id;
			String hardDiskCapacityStr="hardDiskCapacity_"+id;
			
			hardDiskModel[i] = request.getParameter(hardDiskModelStr);
			hardDiskSerialNumber[i] = request.getParameter(hardDiskSerialNumberStr);
			hardDiskCapacity[i] = request.getParameter(hardDiskCapacityStr);
		}	
        userForm.setHardDiskModel(hardDiskModel);
        userForm.setHardDiskSerialNumber(hardDiskSerialNumber);
        userForm.setHardDiskCapacity(hardDiskCapacity);
		
		if(isSetAttribute){
			request.setAttribute("hddModel", hardDiskModel);
			request.setAttribute("hddSerialNumber", hardDiskSerialNumber);
			request.setAttribute("hddCapacity", hardDiskCapacity);
        }
    return userForm;
    }
    
    /**
     * Same pattern, with rows identified by non-empty monitorType parameters.
     */
    private AddWorkstationForm setMonitorDetailsToForm(AddWorkstationForm userForm,HttpServletRequest request,boolean isSetAttribute) throws Exception{
       	Map map = request.getParameterMap();
		Vector ids = new Vector();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()) {
			String formElementName = (String)it.next();
			String[] values = (String[])map.get(formElementName);			
			String value = "-";
			if(values!=null) {
				value = values[0];
			}			
			if(formElementName.indexOf("monitorType")!=-1 && !value.equals("-") && !value.equals("")) {
				String[] tmpparams = formElementName.split("_");
				ids.add(tmpparams[1]);
			}				
		}	
 		String [] monitorType =new String[ids.size()];
 		String [] monitorManufacturer =new String[ids.size()];
 		String [] monitorSerialNumber =new String[ids.size()];
 		
        for(int i=0;i<ids.size();i++) {
			String id = (String)ids.get(i);
			String monitorTypeStr="monitorType_"+id;
			String monitorManufacturerStr="monitorManufacturer_"+id;
			String monitorSerialNumberStr="monitorSerialNumber_"+id;
			
			monitorType[i] = request.getParameter(monitorTypeStr);
			monitorManufacturer[i] = request.getParameter(monitorManufacturerStr);
			monitorSerialNumber[i] = request.getParameter(monitorSerialNumberStr);
		}	
        
		userForm.setMonitorType(monitorType);
		userForm.setMonitorManufacturer(monitorManufacturer);
		userForm.setMonitorSerialNumber(monitorSerialNumber);
		
		if(isSetAttribute){
			request.setAttribute("monitorType", monitorType);
			request.setAttribute("monitorManufacturer", monitorManufacturer);
			request.setAttribute("monitorSerialNumber", monitorSerialNumber);
        }
    return userForm;
    }
    
	/**
	 * Builds the CI attribute table for the form. The listed column names are passed to CMDBUtil
	 * with the CI type; when a CI id is given, its stored values are fetched too. A Name row and a
	 * Description row are then added at both ends of the first group, and the table, type name,
	 * type id and CI id are put on the request.
	 */
	private void updateDefaultValues(HttpServletRequest request, AddWorkstationForm userForm, String ciTypeId, String ciIdStr, boolean isSaveAndAdd) throws Exception{
		ArrayList ar = new ArrayList();
    	ar.add("CPUNAME");
    	ar.add("SPEED");
    	ar.add("IPADDRESS");
    	ar.add("PROCESSORCOUNT");
    	ar.add("MACADDRESS");
    	ar.add("CAPACITY");
    	ar.add("SERIALNO");
    	ar.add("IPNETMASK");
    	
    	Vector ciInfo = new Vector();
		// ciIdStr may hold the text "null" from string concatenation, which counts as no CI here.
		if(ciIdStr != null && !ciIdStr.equals("null")) {
			Long ciId = new Long(ciIdStr);
			ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId, ar, true);
		}else {
			ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request, ar);
		}
                    	
        // After save-and-add-new the ciName attribute is blanked, so the Name row below gets an
        // empty default.
        if(isSaveAndAdd) {
        	request.setAttribute("ciName", "");
        }
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The first group holds parallel vectors at positions 0 to 5 and 12, and each gains one
        // entry at the start and one at the end so they stay aligned. For example a group of three
        // attributes grows to five entries, with Name first and Description last.
        Vector ciInfoProp = (Vector)ciInfo.get(0);
        Vector nameVec = (Vector)ciInfoProp.get(0);
        nameVec.add(0, bnd.getString("sdp.common.name"));
        nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));
        
        Vector typeVec = (Vector)ciInfoProp.get(1);
        typeVec.add(0, "String");
        typeVec.add(typeVec.size(), "String");
        
        Vector fieldTypeVec = (Vector)ciInfoProp.get(2);
        fieldTypeVec.add(0, "single-line");
        fieldTypeVec.add(fieldTypeVec.size(), "multi-line");
        
        Vector srcMapIdVec = (Vector)ciInfoProp.get(3);
        srcMapIdVec.add(0, "ciName");
        srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");
        
        Vector operatorVec = (Vector)ciInfoProp.get(4);
        operatorVec.add(0,"");
        operatorVec.add(operatorVec.size(),"");
        
        Vector defValueVec = (Vector)ciInfoProp.get(5);
        defValueVec.add(0,(request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName")));
        defValueVec.add(defValueVec.size(), (request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription")));
        
        Vector titleVec = (Vector)ciInfoProp.get(12);
        titleVec.add(0,"");
        titleVec.add(titleVec.size(),"");
        
        if(ciInfo.size() > 0) {
            request.setAttribute("CIInfoProp",ciInfo);
            // formNameVsDBColumns is built from position 3 of every group: the first group's
            // result replaces the map and later groups are merged into it.
            if(userForm.getFormNameVsTableName() != null) {
            	HashMap formNameVsDBColumns = new HashMap();
            	for (int index = 0; index < ciInfo.size(); index++) {
        			Vector mainVec = (Vector)ciInfo.get(index);
            		if(index == 0) {
            			formNameVsDBColumns = CMDBUtil.getInstance().getFormNameVsTableName(userForm.getFormNameVsTableName(), (Vector)mainVec.get(3));
            		}else {
            			formNameVsDBColumns.putAll(CMDBUtil.getInstance().getFormNameVsTableName(userForm.getFormNameVsTableName(), (Vector)mainVec.get(3)));
            		}
            	}
            	request.setAttribute("formNameVsDBColumns", formNameVsDBColumns);
            }
        }
        // The type name is looked up from the numeric type id, so ciTypeId must parse as a Long
        // here.
        request.setAttribute("ciTypeName", CMDBUtil.getInstance().getCIType(new Long(ciTypeId)));
        request.setAttribute("ciTypeId", ciTypeId);
        request.setAttribute("ciId", ciIdStr);
	}
	
	/*
     * No Validation check for SDP Sites
     */
    public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception {

        return true;
    }
    
    /**
     * Builds the default Select2 selections for site, asset, user and department from the bundle
     * for the given locale. execute stores the result on the request before any branch, and
     * fillWSDetails later overwrites its entries for an existing record. The site rule matches
     * fillWSDetails but takes the user id from ServiceDeskUtil.getUserId instead of the request.
     */
    public JSONObject fillDefaultSelectedData(Locale locale) throws Exception {
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	JSONObject selectedDataForSelect2 = new JSONObject();
    	String selectedSiteData = "{id : -1, text : \""+bnd.getString("sdp.admin.org.technician.organizationdefault")+"\"}";
		String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
    	Long userId = ServiceDeskUtil.getInstance().getUserId();
    	if(ServiceDeskUtil.getInstance().isMSPLicense() || (ServiceDeskUtil.getInstance().isRestrictedAccess()) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
    		selectedSiteData = Select2Util.getInstance().constructJSONData(ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, 1, null, null, true), true);
    		defaultSiteText = "";
		}
    	selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
    	selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
    	selectedDataForSelect2.put("selectedAssetData", "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.selectassetmsg")+"\"}");
    	selectedDataForSelect2.put("selectedUserData", "{id : 0, name : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg")+"\"}");
    	selectedDataForSelect2.put("selectedDepartmentData", "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg")+"\"}");
    	return selectedDataForSelect2;
    }

}
