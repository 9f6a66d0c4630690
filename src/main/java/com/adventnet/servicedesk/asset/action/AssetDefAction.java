/*
 * Handles the asset add/edit form in three modes chosen by which submit field the form carries:
 * updating an existing asset, adding one asset or a save-and-add-new entry, or just preparing the
 * form page. Before branching, execute resolves the tab label, the type and CI-type ids, scope and
 * role checks on the submitted site, department, asset and user, and CI attribute metadata, all
 * stored as request attributes for the page. The add and update paths persist CI data through
 * CMDBUtil, convert the purchase cost by the vendor's exchange rate and apply or clear
 * depreciation, then forward to a details page. fillDetails loads a stored asset into the form and
 * into the Select2 preselection JSON, so fillDefaultSelectedData's result must already be on the
 * request.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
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
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The only field is the logger, so every per-request value lives in the form, the request
 * attributes or the utility singletons.
 */
public class AssetDefAction
{
    private Logger logger = Logger.getLogger(AssetDefAction.class.getName());

    /**
     * Returns AuthError when a scope or role check fails, a CI or asset details forward after a
     * successful save, assetListView when loading the asset fails or any exception reaches the
     * outer catch, and otherwise the form page: "success", or "showFormAsCIs" when CMDB is
     * enabled.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Declared outside the try so the outer catch can still build its localized failure
        // message.
        SDResourceBundle bnd = null;
        try
        {

            bnd = new SDResourceBundle(request);

            // The inventory label is the default; the CMDB label replaces it only when the user's
            // tab value is CMDB or Admin and CMDB is enabled for the request.
            request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
            if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) || "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()))
            {
                if(CMDBUtil.getInstance().isCMDBEnabled(request))
                {
                    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                }
            }
            AssetDefForm f = (AssetDefForm)form;
            Long id = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            Long orgID = ServiceDeskUtil.getInstance().getUserOrgID(id);
            String typeId = null;

            // A request attribute set by a forwarding action takes precedence over the raw
            // parameter; the chosen value is written back so later steps and the page read one
            // value.
            if(request.getAttribute("typeId") != null)
            {
            	typeId = (String)request.getAttribute("typeId");
            }
            else
            {
            	typeId = request.getParameter("typeId");
            }
            
            request.setAttribute("typeId",typeId);
            
            //check whether the user is allowed to use the org, asset, dept, user params
            if(f.getSite() != null)
            {
                // A site of -1 is the id of the default-site entry built in
                // fillDefaultSelectedData and reaches the site check as null; a non-numeric value
                // throws NumberFormatException and ends in the outer catch, which forwards to
                // assetListView.
                Long site_Id = Long.parseLong(f.getSite());
                site_Id = site_Id == -1 ? null : site_Id ;
                if(!AssetApiUtil.getInstance().isUserAllowedForSite(0L, site_Id))
                    return mapping.findForward("AuthError");
            }
            
            if(f.getDepartment() != null)
            {
                Long deptId = Long.parseLong(f.getDepartment());
                // An id of 0 is the placeholder id of the "select" entries in
                // fillDefaultSelectedData, so it skips the scope check; the same holds for asset
                // and user below.
                if(deptId != 0L && !AssetApiUtil.getInstance().isUserAllowedForDepartment(0L, deptId))
                    return mapping.findForward("AuthError");
            }
            
            if(f.getAsset() != null)
            {
                Long assetId = Long.parseLong(f.getAsset());
                if(assetId != 0L && !AssetApiUtil.getInstance().isUserAllowedForAsset(0L, assetId))
                    return mapping.findForward("AuthError");
            }
            
            if(f.getUser() != null)
            {
                Long userId = Long.parseLong(f.getUser());
                if(userId != 0L && !AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userId))
                    return mapping.findForward("AuthError");
            }
            
            Vector udfVector = null;
            // With an asset id the user-defined fields come with that asset's stored values;
            // otherwise only their definitions. The vector is reused by fillDetails, and the
            // attribute is set only when at least one field exists.
            if(request.getParameter("assetID") != null && !request.getParameter("assetID").equals(""))
            {
                udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Resource_Fields", request.getParameter("assetID"));
            }
            else
            {
                udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");
            }
            if(udfVector.size()>0)
            {
                request.setAttribute("UDFProp", udfVector);
            }


            String resId = request.getParameter("assetID");
            String ciTypeId = request.getParameter("ciTypeId");
            String ciIdStr = request.getParameter("ciId");

            // A non-empty assetID means an edit and needs the ModifyInventoryWS role; an absent or
            // empty one means a create and needs CreateInventoryWS.
            if(resId != null && !"".equals(resId))
            {
                boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
                if(!isPermitted)
                    return mapping.findForward("AuthError");
            }
            else
            {
                boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
                if(!isPermitted)
                    return mapping.findForward("AuthError");
            }
            if(ciTypeId == null)
            {
            	ciTypeId = (String) request.getAttribute("ciTypeId");
            }
            // Without a CI type, an edit derives both the CI id and its CI type from the asset's
            // configuration item. If getCITypeId returns null, the concatenation yields the text
            // "null", which the check below treats as missing.
            if(ciTypeId ==null && resId!=null && ciIdStr==null  && !resId.equals(""))
            {
            	Long ciId = CMDBUtil.getInstance().getConfigurationItemID(new Long(resId));
            	if(ciId !=null)
            	{
            		ciIdStr = ciId+"";
            		Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
            		ciTypeId = ciTypeIdL +"";
            	}
            }
            // Compares against the text "null" as well as Java null, because the ids here may come
            // from string concatenation or from parameters holding that text.
            if(ciTypeId != null && !ciTypeId.equals("null"))
            {
            	Vector ciInfo = new Vector();
            	// A known CI id loads the attributes with their current values; otherwise only the
            	// attribute definitions are loaded, passing a list that holds COMPONENTNAME.
            	if(ciIdStr!= null && !ciIdStr.equals("null"))
            	{
            		Long ciId = new Long(ciIdStr);
            		ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId),request,ciId);
            	}
            	else
            	{
            		ArrayList ar = new ArrayList();
            		ar.add("COMPONENTNAME");
	            	ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId),request, ar);
            	}

            	// The first group is a vector of parallel vectors: 0 names, 1 data types, 2 field
            	// types, 3 source map ids, 4 operators, 5 defaults, 12 titles. Each gets a Name
            	// entry at the front and a Description entry at the end, so position i describes
            	// the same field across all of them; skipping one vector would misalign the form
            	// fields.
            	Vector ciInfoProp = (Vector)ciInfo.get(0);
            	Vector nameVec = (Vector)ciInfoProp.get(0);
            	nameVec.add(0,bnd.getString("sdp.common.name"));
            	nameVec.add(nameVec.size(),bnd.getString("sdp.requests.common.desc"));

            	Vector typeVec = (Vector)ciInfoProp.get(1);
            	typeVec.add(0,"String");
            	typeVec.add(typeVec.size(),"String");

            	Vector fieldTypeVec = (Vector)ciInfoProp.get(2);
            	fieldTypeVec.add(0,"single-line");
            	fieldTypeVec.add(fieldTypeVec.size(),"multi-line");

            	Vector srcMapIdVec = (Vector)ciInfoProp.get(3);
            	srcMapIdVec.add(0,"assetName");
            	srcMapIdVec.add(srcMapIdVec.size(),"ciDescription");

            	Vector operatorVec = (Vector)ciInfoProp.get(4);
            	operatorVec.add(0,"");
            	operatorVec.add(operatorVec.size(),"");

            	Vector defValueVec = (Vector)ciInfoProp.get(5);
            	// Defaults come from the ciName and ciDescription request attributes when a
            	// forwarding action set them, else an empty string.
            	defValueVec.add(0,request.getAttribute("ciName")==null?"":request.getAttribute("ciName"));
            	defValueVec.add(defValueVec.size(),request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription"));

            	Vector titleVec = (Vector)ciInfoProp.get(12);
            	titleVec.add(0,"");
            	titleVec.add(titleVec.size(),"");

            	request.setAttribute("CIInfoProp",ciInfo);
            	// Form field names mapped to asset form properties; both ciSite and
            	// SDOrganization_NAME map to site.
            	HashMap formNameVsDBColumns=new HashMap();
            	formNameVsDBColumns.put("CI_CIName","assetName");
            	formNameVsDBColumns.put("ciSite","site");
            	formNameVsDBColumns.put("DepartmentDefinition_DEPTNAME","department");
            	formNameVsDBColumns.put("SDOrganization_NAME","site");
            	HashMap formNameVsDBColumnsReq = new HashMap();
            	// The first group replaces the initial empty map and later groups are merged with
            	// putAll, so a key that appears in a later group overwrites the earlier value.
            	for(int index =0;index < ciInfo.size();index++)
            	{
            		Vector mainVec = (Vector)ciInfo.get(index);
            		if(index==0)
            		{
            			formNameVsDBColumnsReq = CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,(Vector)mainVec.get(3));
            		}
                                else
                                {
            			formNameVsDBColumnsReq.putAll(CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,(Vector)mainVec.get(3)));
            		}
            	}
            	request.setAttribute("formNameVsDBColumns",formNameVsDBColumnsReq);
            	request.setAttribute("ciTypeName",CMDBUtil.getInstance().getCIType(new Long(ciTypeId)));
            	request.setAttribute("ciTypeId",ciTypeId);
            	// When no component type was supplied, it is derived from the CI type and
            	// republished under the same attribute.
            	if(typeId == null || "null".equals(typeId))
            	{
            		Long typeIdForCItype = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(new Long(ciTypeId));
                                if(typeIdForCItype != null)
                                	 {
                                         typeId = typeIdForCItype.toString();
                                         request.setAttribute("typeId",typeId);
                                     }
            	}
            	request.setAttribute("ciId",ciIdStr);
            }


            // Fetched up front but used only when the plain form page is built at the end of
            // execute.
            HashMap allVendor = VendorUtil.getInstance().getActiveVendors(null);
            setRegionDefinitions(request, "RegionList");
            request.setAttribute("isNewAsset", "true");
            request.setAttribute("searchModule","Asset");


            // Publishes the depreciation method names for the form before any branch runs.
            new DepreciationUtil().setDepreciationMethodName(request);
            
            Locale locale = ResourcesUtil.getInstance().getLocale(request);

            boolean isComponent = false;
            // Runs only when no earlier step flagged the component state and a CI type is known.
            // The query follows CIType.MAPTO to ComponentType and on to ResourceType; a TYPE of
            // "Component" forces ownership to Associate and sets isComponent, which also removes
            // the "To Be Returned" state from the state list below.
            if(request.getAttribute("isComponent") == null && ciTypeId != null)
            {
                 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIType"));
                 String[] map2 = {"MAPTO"};
                 String[] compTypeId ={"COMPONENTTYPEID"};
                 Join join1 = new Join("CIType", "ComponentType", map2, compTypeId, Join.INNER_JOIN);
                 sql.addJoin(join1);
                 String[] resTypeId = {"RESOURCETYPEID"};
                 Join join2 = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, Join.INNER_JOIN);
                 sql.addJoin(join2);
                 Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL);
                 sql.setCriteria(cri);
                 sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
                 DataObject tmpDobj = DataAccessUtil.getInstance().get(sql);
                if(tmpDobj.containsTable("ResourceType") && tmpDobj.getFirstRow("ResourceType").get("TYPE").toString().equals("Component")){
                    f.setAssignedType("Associate");
                    request.setAttribute("OwnershipType", "Associate");
                    request.setAttribute("isComponent","true");
                    isComponent = true;
                }
            }


            // Computed once per request; fillDetails reads it back from the request attribute, so
            // this must be set before fillDetails runs.
            JSONObject selectedDataForSelect2 = fillDefaultSelectedData(locale);
            request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
            // Builds the state dropdown; the isComponent flag decides whether "To Be Returned" is
            // left out.
            setResourceState(request, "ResourceStates", isComponent);
            request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
            // Update path, entered when the form carries the update submit field.
            if(f.getUpdateAsset() != null)
            {
                Long assetID = new Long(f.getAssetID());
                // Under restricted access the user must be allowed this specific asset before
                // anything is written.
                if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                {
                    boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), assetID);
                    if(!isUserAllowedToViewAsset)
                        return mapping.findForward("AuthError");
                }
                
                request.setAttribute("assetID", assetID);
                try
                {
                    String newcompVendor = f.getVendorID();
                    String compId = f.getComponentID();
                    String purchaseCost = f.getAssetPrice();
                    String modifyCost = request.getParameter("modifycost");

                    // A vendor id of "0" means no vendor, so conversion and the component vendor
                    // update are skipped.
                    if (newcompVendor != null && !"0".equals(newcompVendor))
				    {
                        DataObject assetDO = AssetUtil.getInstance().getResourceDO(assetID);
                        Long oldCompVendor = null;
                        if(assetDO.containsTable("VendorDefinition")){
                            Row r = assetDO.getFirstRow("VendorDefinition");
                            oldCompVendor = r.getLong("VENDORID");
                        }


				        // Only a change of vendor is checked for deletion: keeping the vendor
				        // already stored on the asset passes even if it has since been deleted.
				        if ((oldCompVendor == null || (!newcompVendor.equals(oldCompVendor.toString()))))
				        {
				            if (VendorUtil.getInstance().isDeletedVendor(Long.valueOf(newcompVendor)))
							{
							    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendor.inactive"));
							}
				        }



    					// The purchase cost is converted to the default currency using the
    					// vendor's currency rate: a price of "100" with EXCHANGERATE 0.5 passes
    					// 50.0 on. An empty price gives 0.0, and a non-numeric price throws and
    					// lands in the generic catch below.
    					Double Cost = 0.0;
    					if(purchaseCost != null && !purchaseCost.equals(""))
    					{
    						Cost = new Double(purchaseCost) ;
					    }

    						   //calculation of Purchase Cost with respect to default currency based vendor preference
    					DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
    					Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");
						Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
						Cost = Cost*exchangeRate;


    					//vendor update and cost update for the component
    					new DepreciationUtil().updateComponentVendor(new Long(compId), new Long(newcompVendor),Cost, modifyCost);

				    }
                    String newComponentId = f.getComponentID();
                    Long newCompId = null;
                    if(newComponentId != null && !newComponentId.trim().equals("0"))
                    {
                        newCompId = new Long(newComponentId);
                    }

                    request.setAttribute("addSrcFieldData", "true");
                    // The CI attribute values are read from the request into the form before
                    // updateCIDetails, which saves the asset and CI from the form.
                    HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                    f.setAllCIDataHash(ciDetailsHash);
                    CMDBUtil.getInstance().updateCIDetails(f);
                        // Modifying and saving depreciation info
                    String enableDepreciation = request.getParameter("enableDepreciation");

                    // Depreciation is on only when the checkbox value is exactly "on".
                    if(enableDepreciation !=null && enableDepreciation.equals("on"))
                    {
                        TreeMap tm = new TreeMap();
                        String depreciationLevel = request.getParameter("configureDepreciation");
                        // assetLevel saves the form's own depreciation settings for this asset.
                        // Otherwise any asset-level settings are deleted and the product's
                        // settings are used. In both cases the values are recalculated from the
                        // chosen settings and the asset is flagged as configured.
                        if(depreciationLevel != null && depreciationLevel.equals("assetLevel"))
                           {
                            tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
                            new DepreciationUtil().saveResourceDepreciationInfo(assetID, tm);
                           }
                        else
                        {
                            String componentId = f.getComponentID();
                            
                            Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"),assetID, QueryConstants.EQUAL);
                            DataAccessUtil.getInstance().delete(criteria);
                            
                            tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
                        }    
                        new DepreciationUtil().depreciationCalculation(assetID, tm);

                         new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID,true);
                    }

                    else
                    {
                         //If they choose not to enable depreciation in edit
                            Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),assetID,QueryConstants.EQUAL);
                            // Turning depreciation off clears the calculated flag and values,
                            // removes asset-level settings, clears the configured flag, and
                            // recomputes the asset's costs without depreciation.
                            new DepreciationUtil().addCalculatedDepreciationEntryInResources(assetID, false);
                            DataAccessUtil.getInstance().delete(cr);
                            
                            Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"),assetID, QueryConstants.EQUAL);
                            DataAccessUtil.getInstance().delete(criteria);

                            new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, false);
                            AssetCostUtil.getInstance().updateAssetCosts(assetID, false);
                    }

                    String str = bnd.getString("sdp.inventory.assetDefAction.updateSuccess");
                    ServiceDeskUtil.addSuccessMessage(request, str);

                    // With a CI id and CMDB enabled the user lands on the CI page; otherwise on
                    // the asset details page keyed by wsId.
                    if(ciIdStr != null && CMDBUtil.getInstance().isCMDBEnabled(request))
                    {
                    	Long ciId = new Long(ciIdStr);
                    	ActionForward af = mapping.findForward("CI Info");
                    	String path = af.getPath();
                    	path = path+"?ciId="+ciId;
                    	af = new ActionForward(path);
                    	return af;
                    }
                    ActionForward af = mapping.findForward("showWsDetails");
                    String path = af.getPath();
                    path = path + "?wsId=" + assetID;
                    af = new ActionForward(path);
                return af;
                }

                catch(DataAccessException dae)
                {
                	// After a failed update execution continues below and redraws the form, so the
                	// state list is rebuilt before the error message is set.
                	setResourceState(request, "ResourceStates", isComponent);
                    logger.log(Level.SEVERE, "Exception occurred.", dae);
                    Hashtable ht = new Hashtable();
                    String msg_1 = bnd.getString("sdp.inventory.assetDefAction.assetAlreadyExist");
                    // The duplicate-entry message switches to a barcode-specific one when the
                    // submitted barcode already exists, with its own key when MDHSettings reports
                    // that setup.
                    if((f.getAssetBarCode() !=null) && (!"".equals(f.getAssetBarCode())))
                    {
                        if(BarcodeUtil.getInstance().isBarcodeAvail(f.getAssetBarCode()))
                        {
                           msg_1 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");  
                           if(MDHSettings.getInstance().isMDHSetup())
                           {
                               msg_1=bnd.getString("esm.barcode.alreadyexists");
                           }
                        }   
                    }
                    // Keys are database error codes; AssetUtil.handleException picks the message
                    // for dae's code, with Default_Message as the fallback entry.
                    ht.put("ER_DUP_ENTRY", msg_1);
                    String msg_2 = bnd.getString("sdp.inventory.assetDefAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg_2);
                    String msg_3 = bnd.getString("sdp.inventory.assetDefAction.noMandatoryData");
                    ht.put("ER_BAD_NULL_ERROR", msg_3);
                    String msg_4 = bnd.getString("sdp.inventory.assetDefAction.dbException");
                    ht.put("Default_Message", msg_4);
                    AssetUtil.handleException(dae.getErrorCode(),request,ht);

                }
                catch(ServiceDeskException sde)
                {
                    logger.log(Level.SEVERE, "Exception occurred.", sde);
                    // Flags a license failure for the page; no rollback is done on this update
                    // path.
                    request.setAttribute("license_failed","true");
                }
                catch(Exception e)
                {
                    String exceptionStr = e.getMessage();
                    String message = bnd.getString("sdp.inventory.assetDefAction.updateException");
                    // Known exception texts are matched by substring and mapped to localized
                    // messages; any other exception shows the generic update-failure message.
                    if (exceptionStr.indexOf("The asset details does not exist in the system.  Probably could have been deleted.") != -1)
                    {
                        message = bnd.getString("sdp.inventory.assetDefAction.noAsset");
                        logger.log(Level.SEVERE, message);
                    }
                    else if (exceptionStr.indexOf("assetId is not passed along with details") != -1)
                    {
                        message= bnd.getString("sdp.inventory.assetDefAction.updateException.emptyassetId");
                        logger.log(Level.SEVERE, message);
                    }
                    else if (exceptionStr.indexOf("Asset state has mandated the ownership") != -1)
                    {
                        message= bnd.getString("sdp.inventory.listview.state.ownermandatory");
                        logger.log(Level.SEVERE, message);
                    }
                    else if (exceptionStr.indexOf("Cannot add Asset from this Site to Space in another Site.") != -1)
                    {
                        message= bnd.getString("space.errmsg.asset.to.space.site");
                        logger.log(Level.SEVERE, message);
                    }
                    e.printStackTrace();
                    ServiceDeskUtil.addFailureMessage(request, message,false);
                }
                // Reached only after a caught failure, since every successful update returns
                // above; the form is then redrawn with the submitted values.
                request.setAttribute("selectedDataForSelect2",selectedDataForSelect2);
            }

            else if(f.getAddAsset() != null || f.getAddBulkAsset() != null)
            {
                try
                {
                    //If the asset added is in "In Use" Status And the Allocation type is Assign,
                    //then the Site verification should be done

                    if(ServiceDeskUtil.getInstance().isMSPLicense())
                    { 
                        if (Long.parseLong(request.getParameter("resourceState")) == CommonAssetUtil.getInstance().getAssetStateId("In Use") && request.getParameter("assignedType").equals("Assign"))
                        {
                           String user_id =  request.getParameter("user"); 
                           String dept_id = request.getParameter("department");                           
                           boolean result = validateAsset(user_id, dept_id, request.getParameter("site"));  
                                    if(!result)
                                        {
                                            String ErrorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.UserAccException");
                                            request.setAttribute("ErrorMsg",ErrorMsg);                     
                                            return mapping.findForward("AuthError");
                                        }
                        }
                    }
                    // Single-add path: creates the asset and then leaves the form, unlike the
                    // save-and-add-new path further down, which re-renders it.
                    if(f.getAddAsset() != null)
					{
						String newcompVendor = f.getVendorID();
						String compId = f.getComponentID();
						String purchaseCost = f.getAssetPrice();
						String modifyCost = request.getParameter("modifycost");



						if(newcompVendor != null && !"0".equals(newcompVendor))
						{
						    // Unlike the update path, any deleted vendor is rejected here, since a
						    // new asset has no stored vendor to keep.
						    if (VendorUtil.getInstance().isDeletedVendor(Long.valueOf(newcompVendor)))
                            {
                                throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendor.inactive"));
                            }

                            // Same conversion as the update path: the price is multiplied by the
                            // vendor currency's EXCHANGERATE, with an empty price counting as 0.0.
                            Double Cost = 0.0;
                            if(purchaseCost != null && !purchaseCost.equals(""))
                            {
                                Cost = new Double(purchaseCost);
                            }

                            //calculation of Purchase Cost with respect to default currency based vendor preference
                            DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
                            Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");
                            Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
                            Cost = Cost*exchangeRate;
                            new DepreciationUtil().updateComponentVendor(new Long(compId), new Long(newcompVendor),Cost, modifyCost);

                        }

						 request.setAttribute("addSrcFieldData", "true");

                         HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);

                        f.setAllCIDataHash(dataMap);
                        // handleAddCI builds the asset and its CI from the form and the CI data
                        // map; its DataObject supplies the new RESOURCEID.
                        DataObject assetDo =  CMDBUtil.getInstance().handleAddCI(f); 

                        Row resRow = assetDo.getFirstRow("Resources");
                        Long assetID = (Long)resRow.get("RESOURCEID");

                        // adding depreciation info
                        String enableDepreciation = request.getParameter("enableDepreciation");
    
                        // Requires the Resources table in the result, so depreciation is saved
                        // only when an asset row was actually created; here the configured flag is
                        // set before the calculation runs.
                        if(enableDepreciation !=null && enableDepreciation.equals("on") && assetDo.containsTable("Resources"))
                        {
                            TreeMap tm = new TreeMap();
                            String depreciationLevel = request.getParameter("configureDepreciation");
                            if(depreciationLevel != null && depreciationLevel.equals("assetLevel"))
                               {
                                tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
                                new DepreciationUtil().saveResourceDepreciationInfo(assetID, tm);
                               }
                           else
                           {
                                String componentId = f.getComponentID();
                                tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
                            }
                                new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, true);
                                new DepreciationUtil().depreciationCalculation(assetID, tm);
                        }
                        // With CMDB enabled and a CI created, the user is redirected to the CI
                        // page with the add-relationship form open; setRedirect makes it a
                        // client-side redirect rather than a server forward.
                        if(assetDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request))
                        {
                        	Row ciRow  = assetDo.getFirstRow("CI");
                        	Long ciId =  (Long)ciRow.get("CIID");
                        	ActionForward af = mapping.findForward("CI Info");
                        	String path = af.getPath();
                        	path = path + "?showAddRelationshipForm=true&ciId="+ciId+"&fromcmdbadd=add";
                        	af = new ActionForward(path);
                        	af.setRedirect(true);
                        	return af;
                        }

                        f.setOwnerType(null);
                        String str = bnd.getString("sdp.inventory.assetDefAction.addSuccess");
                            // The product's component type name and id are published so the
                            // details page knows the asset's type.
                            Long componentId = new Long(f.getComponentID());
                            String componentType = AssetUtil.getInstance().getComponentType(componentId);
                            Long componentTypeId = AssetUtil.getInstance().getComponentTypeId(componentType);
                            if(componentTypeId != null)
                            {
                            	request.setAttribute("TypeID", componentTypeId.toString());
                            }
                            request.setAttribute("Type", componentType);

                        request.setAttribute("isFirst", "true");
                        ServiceDeskUtil.addSuccessMessage(request, str);
                        ActionForward af = mapping.findForward("showWsDetails");
                        String path = af.getPath();
                        path = path + "?wsId=" + assetID;
                        af = new ActionForward(path);
                        return af;
					}


                    // Save-and-add-new path: the asset is created and the same form is shown
                    // again, pre-filled for the next entry.
                    request.setAttribute("addSrcFieldData", "true");




                    HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);

                    // Without CMDB, the CI data is built from the asset name and the product's CI type
                    if(!CMDBUtil.getInstance().isCMDBEnabled(request)){
                        dataMap = new HashMap();
                        String componentId = f.getComponentID();
                        Long ciTypeIdForComp = CMDBUtil.getCITypeIdForComponent(new Long(componentId));
                        f.setCiName(f.getAssetName());

                        f.setCiTypeId(ciTypeIdForComp+"");
                        dataMap.put("CI_CI_CITYPEID",ciTypeIdForComp+"");
                        dataMap.put("CI_CI_CINAME",f.getAssetName());
                    }

                    f.setAllCIDataHash(dataMap);

                    DataObject assetDo =  CMDBUtil.getInstance().handleAddCI(f);
                    Row resRow = assetDo.getFirstRow("Resources");
                    Long assetID = (Long)resRow.get("RESOURCEID");

                    String vendorID = f.getVendorID();
                    request.setAttribute("SaveAndAddNew","true");
                    // The new asset's product id is kept so the next form opens with the same
                    // product.
                    request.setAttribute("compId",((Long)assetDo.getFirstValue("Resources","COMPONENTID")).toString());
                    if(!"0".equals(vendorID))
                    {
                        f.setVendorID(vendorID);
                    }
                    else
                    {
                        f.setVendorID("0");
                    }

                    // adding depreciation info
                   String enableDepreciation = request.getParameter("enableDepreciation");
   
                   if(enableDepreciation !=null && enableDepreciation.equals("on") && assetDo.containsTable("Resources") )
                    {
                       TreeMap tm = new TreeMap();
                       String depreciationLevel = request.getParameter("configureDepreciation");
                       if(depreciationLevel != null && depreciationLevel.equals("assetLevel"))
                          {
                           tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
                           new DepreciationUtil().saveResourceDepreciationInfo(assetID, tm);
                          }
                      else
                      {
                           String componentId = f.getComponentID();
                           tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
                       }


                           new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, true);
                           new DepreciationUtil().depreciationCalculation(assetID, tm);
                   }

                     f.setOwnerType(null);
                     String str = bnd.getString("sdp.inventory.assetDefAction.addSuccess");
                     ServiceDeskUtil.addSuccessMessage(request, str);


                    f.setOwnerType("Asset");

                    // The saved asset's state decides below whether the ownership section is
                    // shown.
                    Long stateId = (Long)DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, QueryConstants.EQUAL),"RESOURCESTATEID");
                    // Same component check as above, here through the saved asset's product rather
                    // than the CI type.
                    if(request.getAttribute("isComponent") == null && ciTypeId != null)
                    {
                        Long compId = (Long)DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, QueryConstants.EQUAL),"COMPONENTID");
                        if(AssetUtil.getInstance().isComponent(compId))
                        {
                        	request.setAttribute("isComponent","true");
                        	f.setAssignedType("Associate");
                        	request.setAttribute("OwnershipType", "Associate");
                        }
                    }




                    // When the state has ownership enabled the owner section is shown, defaulting
                    // to Assign unless the form already carries Associate.
                    Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
                    if(isOwnershipEnabled)
                    {
                        request.setAttribute("isActive", "true");
                        request.setAttribute("OwnershipType", "Assign");
                        if("Associate".equals(f.getAssignedType()))
                            request.setAttribute("OwnershipType", "Associate");
                    }




                    String isLeased = f.getIsLeased();
                    if(isLeased != null)
                        {
                            request.setAttribute("isLeased","true");
                        }


                    String allocatedTo = f.getOwnerType();

					String comTypeId = null;

					// The CI type's MAPTO value narrows the product list; without a CI type the
					// filter is null and the tab label is reset to inventory.
					if(ciTypeId !=null)
					{
						comTypeId = DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), QueryConstants.EQUAL),"MAPTO").toString();
					}

					 if(ciTypeId == null)
		            {
		            	 request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		            }

		            Hashtable allComponent;
		            allComponent =  AssetUtil.getInstance().getAllComponentWithoutWorkstationAndSW(comTypeId);

				    AssetUtil.getInstance().getAsArrayList(allComponent, request, "componentArrayList");
                    AssetUtil.getInstance().setAllocateTo(request, "allocateArrayList", orgID);
                    Hashtable hash = new Hashtable();
                    // The owner dropdown is filled from the list matching the owner type; an empty
                    // owner type is stored as "0".
                    if(allocatedTo != null && !allocatedTo.equals(""))
                    {
                        if(allocatedTo.equals("Workstation"))
                            {
                                hash = AssetUtil.getInstance().getAllWorkstation();
                            }
                        else if(allocatedTo.equals("User"))
                            {
                                hash = ServiceDeskUtil.getInstance().getAllUser();
                            }
                        else if(allocatedTo.equals("Department"))
                            {
                                hash = ServiceDeskUtil.getInstance().getOrgDepartments();
                            }
                        request.setAttribute("OwnerID", "toSet");
                    }
                    else
                    {
                        f.setOwnerType("0");
                    }

                    String chooseOwnerMsg = bnd.getString("sdp.inventory.assetDefAction.chooseOwnerMsg");
                    // A placeholder with key 0 is always added, and ownerID "0" selects it.
                    hash.put(new Long(0), chooseOwnerMsg);

                    f.setOwnerID("0");

                    // The saved asset's site is published so the next form starts in the same
                    // site.
                    Long siteID = (Long)DBUtilities.getInstance().getResultObject("ResourceLocation",new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetID, QueryConstants.EQUAL),"SITEID");
                    if(siteID !=null)
                    {
                        request.setAttribute("siteId",siteID.toString());
                    }

                    AssetUtil.getInstance().getAsArrayList(hash, request, "ownerArrayList");
                    ActionForward af = mapping.findForward("success");
                    request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
                    if(CMDBUtil.getInstance().isCMDBEnabled(request))
                    {
                    	af = mapping.findForward("showFormAsCIs");
                    }
                    String path = af.getPath();
                    path = path + "?typeId=" + typeId + "&ciTypeId=" + ciTypeId;
                    return af;
                }
                catch(DataAccessException dae)
                {
                    dae.printStackTrace();
                    AssetUtil.rollback();
                    Hashtable ht = new Hashtable();
                    String msg_1 = bnd.getString("sdp.inventory.assetDefAction.assetAlreadyExist");
                    if((f.getAssetBarCode() !=null) && (!"".equals(f.getAssetBarCode())))
                    {
                        if(BarcodeUtil.getInstance().isBarcodeAvail(f.getAssetBarCode()))
                        {
                           msg_1 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");  
                           if(MDHSettings.getInstance().isMDHSetup())
                           {
                               msg_1=bnd.getString("esm.barcode.alreadyexists");
                           }
                        }   
                    }
                    ht.put("ER_DUP_ENTRY", msg_1);
                    String msg_2 = bnd.getString("sdp.inventory.assetDefAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg_2);
                    String msg_3 = bnd.getString("sdp.inventory.assetDefAction.noMandatoryData");
                    ht.put("ER_BAD_NULL_ERROR", msg_3);
                    String msg_4 = bnd.getString("sdp.inventory.assetDefAction.dbException");
                    ht.put("Default_Message", msg_4);
                    AssetUtil.handleException(dae.getErrorCode(),request,ht);

                }
                catch(ServiceDeskException sde)
                {
                    AssetUtil.rollback();
                    logger.log(Level.SEVERE, "Exception occurred.", sde);
                    Hashtable ht = new Hashtable();
                    String msg = sde.getMessage();
                    // The table is built but not passed on; only the license_failed flag reaches
                    // the page.
                    ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
                    request.setAttribute("license_failed","true");
                }
                catch(Exception e)
                {
                    AssetUtil.rollback();
                    String message = bnd.getString("sdp.inventory.assetDefAction.addException");
                    // Messages are matched exactly here, not by substring. For the ownership
                    // error, a component product gets the asset-mandatory message and any other
                    // product the owner-mandatory one.
                    if("Asset state has mandated the ownership".equals(e.getLocalizedMessage()))
                    {
                        if(AssetUtil.getInstance().isComponent(new Long(f.getComponentID())))
                        {
                            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.listview.state.assetmandatory"), false);
                        }
                        else
                        {
                            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.listview.state.ownermandatory"), false);
                        }
                    }
                    else if ("Cannot add Asset from this Site to Space in another Site.".equals(e.getLocalizedMessage()))
                    {
                        ServiceDeskUtil.addFailureMessage(request, bnd.getString("space.errmsg.asset.to.space.site"), false);
                    }
                    else
                    {
                        ServiceDeskUtil.addFailureMessage(request, message,true);
                    }
                    logger.log(Level.SEVERE, message, e);
                }

            }
            // Reached after a caught save failure or on a plain form load; the owner type is reset
            // to "Asset".
            f.setOwnerType("Asset");



            // The posted state decides whether the ownership section is active when the form is
            // redrawn.
            String resourceState = f.getResourceState();
            if(resourceState != null)
            {
                Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(resourceState));
                if(isOwnershipEnabled)
                {
                    request.setAttribute("isActive", "true");
                    if(request.getAttribute("isComponent") != null && request.getAttribute("isComponent").equals("true"))
                    {
                    	request.setAttribute("isComponent","true");
                    }
                }
            }
            String isLeased = f.getIsLeased();
            if(isLeased != null)
            {
                request.setAttribute("isLeased","true");
            }

            // Edit-form load: the stored asset replaces the form values, after the same
            // restricted-access check as the update path.
            if(request.getParameter("assetID") != null && !request.getParameter("assetID").equals(""))
            {

            	Long assetID = new Long(request.getParameter("assetID"));
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess())
            	{
            		boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), assetID);
            		if(!isUserAllowedToViewAsset)
            			return mapping.findForward("AuthError");
            	}
                AssetUtil.getInstance().setAllocateTo(request, "allocateArrayList", orgID);
                try
				{
                    request.setAttribute("displayCosts", "true");
                    DataObject editAssetDO = AssetUtil.getInstance().getResourceDetails(assetID);
                    // An id with no stored asset returns to the list view with the no-asset
                    // message instead of showing an empty form.
                    if(editAssetDO.isEmpty())
                    {
                       String message = bnd.getString("sdp.inventory.assetDefAction.noAsset");
                       ServiceDeskUtil.addFailureMessage(request, message, false);
                       logger.log(Level.SEVERE, message);
                       return mapping.findForward("assetListView");
                    }

                    fillDetails(f,assetID,udfVector,request,editAssetDO);

                        // A user or owning asset shown on the form may be inactive; the page gets
                        // flags so it can show that state. Without a user the flag stays true.
                        boolean isActiveUser = true;
                        if(f.getUser()!= null)
                        {
                        	isActiveUser = AssetUtil.getInstance().isActiveUser(new Long(f.getUser()));
                        }
                        request.setAttribute("isActiveUser", isActiveUser);
                        boolean isAttachedAssetOwnedByInactiveUser = false;
                        if(f.getAsset() != null)
                        {
                        	isAttachedAssetOwnedByInactiveUser = AssetUtil.getInstance().isAssetOwnedByInactiveUser(new Long(f.getAsset()));
                        }

                        request.setAttribute("isAttachedAssetOwnedByInactiveUser", isAttachedAssetOwnedByInactiveUser);
                }
                catch(Exception e)
                {
                    // Any failure while loading ends on the list view with the fetch-problem
                    // message rather than a half-filled form.
                    e.printStackTrace();
                    String message = bnd.getString("sdp.inventory.assetDefAction.fetchProblem");
                    ServiceDeskUtil.addFailureMessage(request, message,true);
                    return mapping.findForward("assetListView");
                }
            request.setAttribute("assetID", assetID);
            request.setAttribute("isNewAsset", "false");

            ActionForward af = mapping.findForward("success");
            if(CMDBUtil.getInstance().isCMDBEnabled(request))
            {
            	af = mapping.findForward("showFormAsCIs");
            }
            String path = af.getPath();
            path = path + "?typeId=" + typeId + "&ciTypeId=" + ciTypeId;
            return af;
        }
        // New-asset form: the product list is narrowed by typeId and the vendor list comes from
        // the active vendors fetched earlier.
        Hashtable allComponent;
        allComponent = AssetUtil.getInstance().getAllComponentWithoutWorkstationAndSW(typeId);
        ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
        AssetUtil.getInstance().getAsArrayList(allComponent, request, "componentArrayList");



        ActionForward af = mapping.findForward("success");
        request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
        if(CMDBUtil.getInstance().isCMDBEnabled(request))
        {
        	af = mapping.findForward("showFormAsCIs");
        }
        String path = af.getPath();
        path = path + "?typeId=" + typeId + "&ciTypeId=" + ciTypeId;
        return af;
       }
        catch (Exception ee)
        {
            // Any exception not handled above, including a bad numeric parameter, ends on the list
            // view with the operation-failed message.
            String message = bnd.getString("sdp.inventory.assetDefAction.operationFailed");
            logger.log(Level.SEVERE, message, ee);
            ServiceDeskUtil.addFailureMessage(request, message,true);
            return mapping.findForward("assetListView");
        }
    }

    /**
     * Puts the first maintenance contract linked to the asset into request attributes. Left joins
     * run Resources to ContractDetails, MaintenanceContract, its maintenance vendor and that
     * vendor's SDOrganization row, joined on VENDORID = ORG_ID, whose NAME is shown as the
     * contract vendor. Errors are logged and swallowed, so the page still renders without contract
     * data.
     */
    private void assetContractDetails(Long assetID, HttpServletRequest request)
    {
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
            String[] baseTableColumns1 = {"RESOURCEID"};
            String[] referencedTableColumns1 = {"RESOURCEID"};
            Join join1 = new Join("Resources", "ContractDetails", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
            sql.addJoin(join1);

            String[] baseTableColumns2 = {"CONTRACTID"};
            String[] referencedTableColumns2 = {"CONTRACTID"};
            Join join2 = new Join("ContractDetails", "MaintenanceContract", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
            sql.addJoin(join2);

            String[] baseTableColumns4 = {"MAINTENANCEVENDOR"};
            String[] referencedTableColumns4 = {"VENDORID"};
            Join join4 = new Join("MaintenanceContract", "VendorDefinition", baseTableColumns4, referencedTableColumns4, Join.LEFT_JOIN);
            sql.addJoin(join4);

            String[] baseTableColumns5 = {"VENDORID"};
            String[] referencedTableColumns5 = {"ORG_ID"};
            Join join5 = new Join("VendorDefinition", "SDOrganization", baseTableColumns5, referencedTableColumns5, Join.LEFT_JOIN);
            sql.addJoin(join5);

            sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("Resources", "*"));
            sql.addSelectColumn(Column.getColumn("ContractDetails", "*"));
            sql.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
            sql.addSelectColumn(Column.getColumn("VendorDefinition", "*"));
            sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

            DataObject conDO = DataAccessUtil.getInstance().get(sql);

            // With several contracts only the first row of each table is read; the expiry is
            // formatted as yyyy-MM-dd and the status id is turned into its name.
            if(!conDO.isEmpty() && conDO.containsTable("MaintenanceContract"))
            {
                String contractName = (String)conDO.getFirstValue("MaintenanceContract", "CONTRACTNAME");
                Long contractID = (Long)conDO.getFirstValue("MaintenanceContract", "CONTRACTID");
                Long conExp = (Long)conDO.getFirstValue("MaintenanceContract", "TODATE");
                Long status = (Long) conDO.getFirstValue("MaintenanceContract", "STATUSID");
                String contractVendor = (String) conDO.getFirstValue("SDOrganization","NAME");


                request.setAttribute("contractName", contractName);
                request.setAttribute("contractID", contractID);
                request.setAttribute("contractVendor", contractVendor);
                request.setAttribute("contractExpiry", DateTime.longdateToString(conExp, "yyyy-MM-dd"));
                request.setAttribute("contractStatus", getStatusName(status));
            }
        }
        catch(Exception e)
        {
            String message = "Exception while trying to get details of the contract, to which the asset was associated.";
            logger.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Looks up one STATUSNAME for the id in ContractStatus.
     */
    private String getStatusName(Long statusID) throws Exception
    {
        return (String) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSID"), statusID, QueryConstants.EQUAL),"STATUSNAME");
    }

    /**
     * Maps each asset state id to its display text; an empty state table yields an empty map.
     * Being a Hashtable, its iteration order is unspecified.
     */
    private Hashtable getAssetStates() throws Exception
    {
        Hashtable ht = new Hashtable();
        DataObject assetStateDO = DataAccessUtil.getInstance().get("ResourceState", null);
        if(assetStateDO.containsTable("ResourceState"))
        {
            Iterator it = assetStateDO.getRows("ResourceState");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                Long assetStateId = (Long)row.get("RESOURCESTATEID");
                String stateDesc = (String)row.get("DISPLAYSTATE");
                ht.put(assetStateId, stateDesc);
            }
        }
        return ht;
    }

	/**
	 * Builds the region dropdown with a "-- Select Region --" entry of id 0 first, followed by
	 * every region in the Hashtable's key order.
	 */
	private void setRegionDefinitions(HttpServletRequest request, String arrayName) throws Exception
	{
		ArrayList arrayList = new ArrayList();
		CommonListForm f = new CommonListForm();
		f.setName("-- Select Region --");
		f.setId("0");
		arrayList.add(f);

		Hashtable allRegionHt = AssetUtil.getInstance().getAllRegions();
		Iterator allRegionIt = allRegionHt.keySet().iterator();
		while(allRegionIt.hasNext())
		{
			Long key = (Long)allRegionIt.next();
			String name = (String)allRegionHt.get(key);
			f = new CommonListForm();
			f.setName(name);
			f.setId(key.toString());
			arrayList.add(f);
		}
		request.setAttribute(arrayName, arrayList);
    }


	/**
	 * Lists every asset state as id/name pairs; when the flag is set, the state whose display text
	 * is exactly "To Be Returned" is left out, as done for component assets.
	 */
	private void setResourceState(HttpServletRequest request, String arrayName, boolean excludeToBeReturnedState) throws Exception
	{
		ArrayList arrayList = new ArrayList();

		DataObject stateDO = DataAccessUtil.getInstance().get("ResourceState", null);
		Iterator it = stateDO.getRows("ResourceState");
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			Long stateId = (Long)row.get("RESOURCESTATEID");
			String state = (String)row.get("DISPLAYSTATE");

			if(excludeToBeReturnedState && "To Be Returned".equals(state))
				continue;

			CommonListForm f = new CommonListForm();
			f.setId(stateId.toString());
			f.setName(state);
			arrayList.add(f);
		}
		request.setAttribute(arrayName, arrayList);
    }

    public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception
    {
        return true;
    }


    /**
     * Builds the default Select2 preselections as strings in JavaScript object-literal form with
     * unquoted keys, so they are meant for a script rather than a strict JSON parser. Site
     * defaults to id -1 with the organization-default label; asset, user and department default to
     * id 0 with a prompt. User data uses a name key where the others use text, matching the map
     * fillDetails builds for a stored user.
     */
    public JSONObject fillDefaultSelectedData(Locale locale) throws Exception {
        JSONObject selectedDataForSelect2 = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String selectedSiteData = "{id : -1, text : \""+bnd.getString("sdp.admin.org.technician.organizationdefault")+"\"}";
        String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");   // No I18N

        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();           
        // Under an MSP license, or restricted access without the "Resources not in any site" role,
        // the site default becomes the user's selectable sites and the no-site text is cleared, so
        // the default-site entry is not offered.
        if (ServiceDeskUtil.getInstance().isMSPLicense() || (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) {
            selectedSiteData = Select2Util.getInstance().constructJSONData(ServiceDeskUtil.getInstance().getAllSitesToSelect(loggedInUserId, Integer.valueOf(1), null, null, true), true);
            defaultSiteText = "";       // No I18N
        }

        String selectedAssetData = "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.selectassetmsg")+"\"}";
        String selectedUserData = "{id : 0, name : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg")+"\"}";
        String selectedDepartmentData = "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg")+"\"}";

        

        selectedDataForSelect2.put("selectedSiteData", selectedSiteData);   // No I18N
        selectedDataForSelect2.put("defaultSiteText", defaultSiteText);   // No I18N
        selectedDataForSelect2.put("selectedAssetData", selectedAssetData);   // No I18N
        selectedDataForSelect2.put("selectedUserData", selectedUserData);   // No I18N
        selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData);   // No I18N
        return selectedDataForSelect2;
    }


    /**
     * Copies a stored asset into the form and request: basic fields, product and vendor lists,
     * purchase cost and dates, owner, lease, depreciation, location, user-defined fields,
     * contract, states, cost breakdown, component flag and barcode. It reads the Select2 defaults
     * from the request, replaces those that the stored data overrides, and writes the object back.
     * editAssetDO must hold Resources and ComponentType rows.
     */
    public void fillDetails(AssetDefForm f, Long assetID, Vector udfVector, HttpServletRequest request, DataObject editAssetDO) throws Exception
    {
        
        SDResourceBundle bnd = new SDResourceBundle(request);
        
        JSONObject selectedDataForSelect2 = (JSONObject)request.getAttribute("selectedDataForSelect2");

        String selectedSiteData = (String)selectedDataForSelect2.get("selectedSiteData");  // No I18N
        String defaultSiteText = (String)selectedDataForSelect2.get("defaultSiteText");  // No I18N
        String selectedAssetData = (String)selectedDataForSelect2.get("selectedAssetData");  // No I18N
        String selectedUserData = (String)selectedDataForSelect2.get("selectedUserData");  // No I18N
        String selectedDepartmentData = (String)selectedDataForSelect2.get("selectedDepartmentData");  // No I18N


        // Opening an asset for edit also records it in the user's recent items.
        ServiceDeskUtil.getInstance().updateRecentItemsList(assetID, "Asset", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
        Row editAssetRow = editAssetDO.getFirstRow("Resources");
        String assetTag = (String)editAssetRow.get("ASSETTAG");
        String assetSerialNo = (String)editAssetRow.get("SERIALNO");
        String assetName = (String)editAssetRow.get("RESOURCENAME");
        Long componentID = (Long)editAssetRow.get("COMPONENTID");
        Long assetStateId = (Long)editAssetRow.get("RESOURCESTATEID");
        Boolean isPersonal = (Boolean)editAssetRow.get("ISPERSONAL");
        
        Boolean isdepreciationConfigured = (Boolean)editAssetRow.get("ISDEPRECIATIONCONFIGURED");
        Boolean isLoanableAsset = (Boolean)editAssetRow.get("ISLOANABLE");
        request.setAttribute("isLoanableAsset",isLoanableAsset);
        String componentName = (String)DBUtilities.getInstance().getResultObject("ComponentDefinition",
                                new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentID, QueryConstants.EQUAL),"COMPONENTNAME");

        // The stored product is kept as oldComponentName and oldComponentId beside the form value,
        // so the page has both the stored and the edited product.
        request.setAttribute("oldComponentName", componentName);
        request.setAttribute("oldComponentId",componentID.toString());
        f.setComponentID(componentID.toString());
        f.setAssetTag(assetTag);
        f.setAssetSerialNo(assetSerialNo);
        f.setAssetName(assetName);
        if(isPersonal){
            f.setPersonalCheckbox("on");
        }

        

        Row componentTypeRow = editAssetDO.getFirstRow("ComponentType");
        Long componentTypeId = (Long)componentTypeRow.get("COMPONENTTYPEID");

        // The product list is narrowed to the asset's own component type.
        Hashtable allComponent = AssetUtil.getInstance().getAllComponentWithoutWorkstationAndSW(componentTypeId.toString());

        AssetUtil.getInstance().getAsArrayList(allComponent, request, "componentArrayList");

        HashMap allVendor = VendorUtil.getInstance().getActiveVendors(null);


        Long vendorID = null;
        if(editAssetRow.get("VENDORID") != null)
                {

                        vendorID = (Long)editAssetRow.get("VENDORID");
                        // The asset's vendor is added when it is not among the active vendors, so
                        // the dropdown can still show the vendor stored on the asset.
                        if(!allVendor.containsKey(vendorID)){
                allVendor.put(vendorID, VendorUtil.getInstance().getVendorName(vendorID));
                    }

                }

        ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
        request.setAttribute("vendorId",vendorID);

        // Only the first ResourceCost row with the Purchase Cost factor is read; when there is
        // none the price stays 0.
        Double assetPrice = new Double(0);
        Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
        Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, QueryConstants.EQUAL);
        criteria_costFactor = criteria_costFactor.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), assetID, QueryConstants.EQUAL));
        DataObject costDO = DataAccessUtil.getInstance().get("ResourceCost",criteria_costFactor);
        Iterator costFactorRows = costDO.getRows("ResourceCost",criteria_costFactor);
        if(costFactorRows.hasNext())
                {
                        Row resourceCostRow = (Row)costFactorRows.next();
                        assetPrice = (Double)resourceCostRow.get("COST");
                }

        Long acqDateLong = null;
        if(editAssetRow.get("ACQUISITIONDATE") != null)
            {
                acqDateLong = (Long)editAssetRow.get("ACQUISITIONDATE");
            }
        Long expDateLong = null;
        if(editAssetRow.get("EXPIRYDATE") != null)
        {
           expDateLong = (Long)editAssetRow.get("EXPIRYDATE");
        }
        // Stored dates are epoch values formatted as yyyy-MM-dd for the form, and absent dates
        // leave the form fields untouched.
        if(acqDateLong != null)
        {
        f.setAcqDate(DateTime.longdateToString(acqDateLong, "yyyy-MM-dd"));
        }
        if(expDateLong != null)
        {
        f.setExpDate(DateTime.longdateToString(expDateLong, "yyyy-MM-dd"));
        }

        Long warrantyExpDatelong = null;
        if(editAssetRow.get("WARRANTYEXPIRY") != null)
        {
           warrantyExpDatelong = (Long)editAssetRow.get("WARRANTYEXPIRY");
        }
        if(warrantyExpDatelong != null)
        {
           f.setWarrantyExpDate(DateTime.longdateToString(warrantyExpDatelong, "yyyy-MM-dd"));
        }

        // A zero or missing price leaves the form price unset, so the field shows empty rather
        // than 0.
        if(assetPrice != null && assetPrice.doubleValue()!=0)
            {
               request.setAttribute("purchaseCost",AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
               f.setAssetPrice(AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
            }
        if(vendorID != null)
        {
            f.setVendorID(vendorID.toString());
        }
        else
        {
            f.setVendorID("0");
        }


        // Owners are read only when the state has ownership enabled. User, then department, then
        // owning asset are applied in that order, each overwriting the ownership type, so an asset
        // owner leaves Associate even if a user row is also present.
        Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(assetStateId);
        if(isOwnershipEnabled)
        {
            request.setAttribute("isActive", "true");

            if(editAssetDO.containsTable("ResourceOwner"))
            {
                if(editAssetDO.containsTable("AaaUser"))
                {
                    Row aaaUserRow = editAssetDO.getFirstRow("AaaUser");
                    Long userId = (Long)aaaUserRow.get("USER_ID");
                    JSONObject userMap = new JSONObject();
                    userMap.put("id", userId);
                    userMap.put("name", (String)aaaUserRow.get("FIRST_NAME"));

                    selectedUserData = userMap.toString();
                    f.setUser(userId.toString());
                    f.setAssignedType("Assign");
                    request.setAttribute("OwnershipType", "Assign");
                    request.setAttribute("isActive", "true");
                }

                if(editAssetDO.containsTable("DepartmentDefinition"))
                {
                    Row deptRow = editAssetDO.getFirstRow("DepartmentDefinition");
                    Long deptId = (Long)deptRow.get("DEPTID");
                    String deptName = (String)deptRow.get("DEPTNAME");

                    // The department label gets its site appended when the site has a name:
                    // department Finance in site North shows as "Finance, North".
                    if(editAssetDO.containsTable("deptSite")){
                        Row deptSiteRow = editAssetDO.getFirstRow("deptSite");
                        String deptSiteName = (String)deptSiteRow.get("NAME");
                        if(deptSiteName!=null && !"".equals(deptSiteName.trim()))
                            deptName += (", "+deptSiteName);
                    }

                    HashMap<Long,String> selectedData = new HashMap();
                    selectedData.put(deptId, deptName);
                    selectedDepartmentData = Select2Util.getInstance().constructJSONData(selectedData, true);
                    f.setDepartment(deptId.toString());
                    f.setAssignedType("Assign");
                    request.setAttribute("OwnershipType", "Assign");
                    request.setAttribute("isActive", "true");
                }

                if(editAssetDO.containsTable("AssetToAssetResource"))
                {
                    Row assetRow = editAssetDO.getFirstRow("AssetToAssetResource");
                    Long ownerRId = (Long)assetRow.get("RESOURCEID");

                    f.setAsset(ownerRId.toString());
                    f.setAssignedType("Associate");
                    request.setAttribute("OwnershipType", "Associate");
                    request.setAttribute("isActive", "true");

                    HashMap<Long,String> selectedData = new HashMap();
                    selectedData.put((Long)assetRow.get("RESOURCEID"), (String)assetRow.get("RESOURCENAME"));
                    selectedAssetData = Select2Util.getInstance().constructJSONData(selectedData, true);

                }

                // Lease data is read only inside the ownership block. The raw epoch values are
                // kept for submission, while the display values are formatted in the user's time
                // zone with "N/A" as the empty text.
                if(editAssetDO.containsTable("ResourceLease"))
                {
                    request.setAttribute("isLeased","true");
                    Row resourceLeaseRow = editAssetDO.getFirstRow("ResourceLease");
                    Long startTime = (Long)resourceLeaseRow.get("STARTTIME");
                    Long endTime = (Long)resourceLeaseRow.get("ENDTIME");
                    f.setIsLeased("true");
                    if(startTime != null)
                    {
                        String startTimeSt = CMDBUtil.getClientTime(ServiceDeskUtil.getInstance().getUserId(), startTime, "N/A", "dd MMM yyyy, HH:mm:ss");
                        f.setLeaseStart(startTime.toString());
                        f.setLeaseStart_Display(startTimeSt);
                    }
                    if(endTime != null)
                    {
                        String endTimeSt = CMDBUtil.getClientTime(ServiceDeskUtil.getInstance().getUserId(), endTime, "N/A", "dd MMM yyyy, HH:mm:ss");
                        f.setLeaseEnd(endTime.toString());
                        f.setLeaseEnd_Display(endTimeSt);
                    }
                }

            }

        }
        // An asset flagged as configured shows its own asset-level settings only when the
        // ResourceDepreciation table is present. An unflagged asset falls back to its product's
        // settings, marked productLevel.
        if(isdepreciationConfigured)
        {
            if(editAssetDO.containsTable("ResourceDepreciation")){
            Row depRow = editAssetDO.getFirstRow("DepreciationDetails");
            request.setAttribute("isLevel","assetLevel");
            Long depreciationTypeId = (Long)depRow.get("DEPRECIATIONTYPEID");
               if(depreciationTypeId != null)
                    {
                     request.setAttribute("enableDepreciation","true");
                     String DepreciationTypeId = depreciationTypeId.toString();
                         f.setDepreciationTypeId(DepreciationTypeId);

                          if(editAssetDO.containsTable("DepreciationType")){
                          Row deptRow = editAssetDO.getFirstRow("DepreciationType");
                          String depreciationType = (String)deptRow.get("DEPRECIATIONTYPE");
                          if(depreciationType != null && !depreciationType.trim().equals(""))
                          {
                            Double SalvageValue = (Double)depRow.get("SALVAGEVALUE");
                            if(SalvageValue != null )
                            {
                             String salvageValue = SalvageValue.toString();
                             f.setSalvageValue(new POUtil().format(new Double(salvageValue), 2, 2));

                            }
                            Long UsefulLife = (Long)depRow.get("USEFULLIFE");

                            // The radio defaults to UsefulLife. Declining Balance with a stored
                            // percent selects DeclinePercent and Straight Line with a percent
                            // selects DepreciationPercent; useful life is filled in whenever it is
                            // stored. Salvage value is formatted by POUtil with 2 and 2 as its
                            // digit arguments.
                            String depreciationTypeRadio = "UsefulLife";
                            if(depreciationType.equals("Declining Balance") && ((Double)depRow.get("DEPRECIATIONPERCENT")) != null)
                            {
                                Double DeclinePercent = (Double)depRow.get("DEPRECIATIONPERCENT");
                                if(DeclinePercent != null)
                                {
                                	String declinePercent = AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
                                	depreciationTypeRadio = "DeclinePercent";
                                	f.setDeclinePercent(declinePercent);

                                }
                                 if(UsefulLife != null)
                                 {
                                     String usefulLife = UsefulLife.toString();
                                     f.setUsefulLife(usefulLife);
                                 }

                                f.setDepreciationTypeRadio(depreciationTypeRadio);
                            }

                            else if(depreciationType.equals("Straight Line"))
                            {
                                Double DepreciationPercent = (Double)depRow.get("DEPRECIATIONPERCENT");
                                if(DepreciationPercent != null)
                                {
                                	String depreciationPercent = AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
                                	depreciationTypeRadio = "DepreciationPercent";
                                	f.setDepreciationPercent(depreciationPercent);
                                }
                                if(UsefulLife != null)
                                {
                                  String usefulLife = UsefulLife.toString();
                                  f.setUsefulLife(usefulLife);
                                }

                                f.setDepreciationTypeRadio(depreciationTypeRadio);
                            }
                            else
                            {
                                if(UsefulLife != null)
                                {
                                   String usefulLife = UsefulLife.toString();
                                   f.setDepreciationTypeRadio(depreciationTypeRadio);
                                   f.setUsefulLife(usefulLife);
                                   }


                            }
                                request.setAttribute("depreciationTypeRadio", depreciationTypeRadio);
                          }
                    }
           }
            }
            else
            {
                // Product-level settings come from the product's own details, looked up by the
                // COMPONENTID in the asset's ComponentDefinition row.
                Long resCompId = (Long)editAssetDO.getFirstValue("ComponentDefinition", "COMPONENTID");
                DataObject resourceCompDepDO = AssetUtil.getInstance().getProductDetails(resCompId);
                if(resourceCompDepDO.containsTable("ComponentDepreciation"))
                {
                   Row depRow = resourceCompDepDO.getFirstRow("DepreciationDetails");
                   request.setAttribute("isLevel","productLevel");
                   Long depreciationTypeId = (Long) depRow.get("DEPRECIATIONTYPEID");
                   if(depreciationTypeId != null)
                    {
                     request.setAttribute("enableDepreciation","true");
                     String DepreciationTypeId = depreciationTypeId.toString();
                     f.setDepreciationTypeId(DepreciationTypeId);
                     Row deptRow = resourceCompDepDO.getFirstRow("DepreciationType");
                     String depreciationType = (String) deptRow.get("DEPRECIATIONTYPE");

                          if(depreciationType != null && !depreciationType.trim().equals(""))
                          {
                            Double SalvageValue = (Double)depRow.get("SALVAGEVALUE");
                            if(SalvageValue != null )
                            {
                             String salvageValue = SalvageValue.toString();
                             f.setSalvageValue(new POUtil().format(new Double(salvageValue), 2, 2));

                            }
                            Long UsefulLife = (Long)depRow.get("USEFULLIFE");

                            // Same radio rule as the asset-level block; here Straight Line also
                            // needs a stored percent, and without it the settings go to the plain
                            // useful-life branch.
                            String depreciationTypeRadio = "UsefulLife";
                            if(depreciationType.equals("Declining Balance") && ((Double)depRow.get("DEPRECIATIONPERCENT")) != null)
                            {
                                Double DeclinePercent = (Double)depRow.get("DEPRECIATIONPERCENT");
                                if(DeclinePercent != null)
                                {
                                	String declinePercent = AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
                                	depreciationTypeRadio = "DeclinePercent";
                                	f.setDeclinePercent(declinePercent);

                                }
                                if(UsefulLife != null)
                                 {
                                     String usefulLife = UsefulLife.toString();
                                     f.setUsefulLife(usefulLife);
                                 }

                                f.setDepreciationTypeRadio(depreciationTypeRadio);
                            }

                            else if(depreciationType.equals("Straight Line") && ((Double)depRow.get("DEPRECIATIONPERCENT")) != null)
                            {
                                Double DepreciationPercent = (Double)depRow.get("DEPRECIATIONPERCENT");
                                if(DepreciationPercent != null)
                                {
                                	String depreciationPercent = AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
                                	depreciationTypeRadio = "DepreciationPercent";
                                	f.setDepreciationPercent(depreciationPercent);
                                }
                                if(UsefulLife != null)
                                {
                                  String usefulLife = UsefulLife.toString();
                                  f.setUsefulLife(usefulLife);
                                }

                                f.setDepreciationTypeRadio(depreciationTypeRadio);
                            }
                            else
                            {
                                if(UsefulLife != null)
                                {
                                   String usefulLife = UsefulLife.toString();
                                   f.setDepreciationTypeRadio(depreciationTypeRadio);
                                   f.setUsefulLife(usefulLife);
                                   }


                            }
                                request.setAttribute("depreciationTypeRadio", depreciationTypeRadio);
                          }
                    }
                }
              }

            }

        // Published as the text "true" or "false" so the page can compare string values.
        boolean isAssetAttached = AssetUtil.getInstance().isAssetAttached(assetID);
        request.setAttribute("isAssetAttached", String.valueOf(isAssetAttached));


        // The stored site's name is looked up in SDOrganization and becomes the Select2 site
        // preselection. Site and previousSite both start at the stored site id.
        Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetID, QueryConstants.EQUAL);
        DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", criteria);
	    if(resourceLocationDO.containsTable("ResourceLocation"))
	    {
                Row resourceLocationRow = resourceLocationDO.getFirstRow("ResourceLocation");
                Long siteId = (Long)resourceLocationRow.get("SITEID");
                if(siteId != null)
                {
                Criteria c2 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),siteId,QueryConstants.EQUAL);
                DataObject sdOrgDO = DataAccessUtil.getInstance().get("SDOrganization",c2);
                Row sdOrganizationRow = sdOrgDO.getFirstRow("SDOrganization");

                String siteName = (String) sdOrganizationRow.get("NAME");

                HashMap<Long,String> selectedData = new HashMap();
                selectedData.put((Long)resourceLocationRow.get("SITEID"), (String)sdOrganizationRow.get("NAME"));
                selectedSiteData = Select2Util.getInstance().constructJSONData(selectedData, true);

                f.setSite(siteId.toString());
                f.setPreviousSite(siteId.toString());
                request.setAttribute("siteId",siteId);
                request.setAttribute("selectedSiteName", siteName);
                }
                String location = (String)resourceLocationRow.get("LOCATION");
                if(location != null)
                {
                    f.setLocation(location);
                }
	    }

        // Writes the possibly replaced preselections back into the same JSON object that execute
        // placed on the request.
        selectedDataForSelect2.put("selectedSiteData", selectedSiteData);   // No I18N
        selectedDataForSelect2.put("defaultSiteText", defaultSiteText);   // No I18N
        selectedDataForSelect2.put("selectedAssetData", selectedAssetData);   // No I18N
        selectedDataForSelect2.put("selectedUserData", selectedUserData);   // No I18N
        selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData);   // No I18N
         
        request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

       logger.log(Level.INFO, "Localsubmit param : {0}",request.getParameter("localsubmit")); // NO I18N
       // Fills the form's user-defined fields from this asset's stored values, only when such
       // fields exist.
       if(udfVector.size()>0)
       {
           ServiceDeskUtil.getInstance().setUDFColumValues("Resource_Fields", udfVector, assetID, f);
       }
       //asset contract info
       assetContractDetails(assetID, request);
       f.setResourceState(assetStateId.toString());
       // The full state list is published here without the component exclusion that
       // setResourceState applies.
       Hashtable assetStates = this.getAssetStates();
       AssetUtil.getInstance().getAsArrayList(assetStates, request, "assetStateList");

       // Every cost row is listed with its factor name and summed: a purchase cost of 1000 and a
       // shipping cost of 50 give a total of 1050.0. A missing description is shown as "-".
       if(editAssetDO.containsTable("ResourceCost"))
       {
           double totalCost = 0.0;
           Vector v = new Vector();
           Iterator rows = editAssetDO.getRows("ResourceCost");
           while(rows.hasNext())
           {
               Hashtable ht = new Hashtable();
               Row row = (Row)rows.next();
               String costFactor = CommonAssetUtil.getInstance().getCostFactor((Long)row.get("RESOURCECOSTFACTORID"));
               Double cost = (Double)row.get("COST");
               String desc = (String)row.get("DESCRIPTION");
               ht.put("costFactor", costFactor);
               ht.put("cost", cost);

               if(desc != null)
                ht.put("description", desc);
               else
                ht.put("description", "-");

               v.add(ht);
               totalCost += cost;
           }
           request.setAttribute("costs", v);
           request.setAttribute("totalCost",new Double(totalCost));
       }

       if(editAssetDO.containsTable("ResourceType"))
       {
            Row resourceTypeRow = editAssetDO.getFirstRow("ResourceType");
            String type = (String)resourceTypeRow.get("TYPE");
            // A resource type of "Component" flags the form so the page treats the asset as a
            // component.
            if(type.equals("Component"))
            {
                request.setAttribute("isComponent","true");
            }
       }

       // Only the first barcode row is shown on the form.
       if(editAssetDO.containsTable("Barcodes")){
        f.setAssetBarCode((String)editAssetDO.getFirstValue("Barcodes","BARCODE"));
        }

    }
}
