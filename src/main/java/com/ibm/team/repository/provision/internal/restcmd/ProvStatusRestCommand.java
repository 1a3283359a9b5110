/*
 * Answers a status query with one JSON object. Request parameters become a bit mask. Each set bit
 * adds one keyed element next to the connection URL: installed features, available features, core
 * bundles, one feature's contents, one bundle's details, or the install log. The provision service
 * supplies feature and plugin descriptors. The inherited package admin and bundle context map
 * descriptor ids to live bundles and their states. createItem builds the id/name/type/icon entries
 * that fill every item list, and the two state helpers turn a bundle state code into a label and
 * an icon key. Item ids carry a section prefix and '~', which the feature section strips again
 * when such an id comes back as featureId.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.json.JSONArray;
import com.ibm.team.repository.provision.internal.json.JSONArrayProxy;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;
import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.DescriptorType;
import com.ibm.team.repository.provision.model.Feature;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Holds no per-request state: every result is built in local variables, so the only fields are
 * constants besides the services taken from the superclass.
 */
public class ProvStatusRestCommand extends AbstractRestCommand implements IRestCommand {

    // ICON AND TEXT ATTRIBUTES
    private static final String UNKNOWN = "UNKNOWN"; //$NON-NLS-1$
    /**
     * Labels returned by getBundleStateAsString, one per OSGi bundle state; UNKNOWN covers any
     * other code.
     */
    private static final String STOPPING = "STOPPING"; //$NON-NLS-1$
    private static final String STARTING = "STARTING"; //$NON-NLS-1$
    private static final String RESOLVED = "RESOLVED"; //$NON-NLS-1$
    private static final String INSTALLED_STATE = "INSTALLED"; //$NON-NLS-1$
    private static final String UNINSTALLED = "UNINSTALLED"; //$NON-NLS-1$
    private static final String ACTIVE = "ACTIVE"; //$NON-NLS-1$

    /**
     * Icon keys chosen by getBundleStateIcon; UNINSTALLED has none of its own and falls through to
     * ICON_BUNDLE.
     */
    private static final String ICON_STOPPING = "iconStopping"; //$NON-NLS-1$
    private static final String ICON_STARTING = "iconStarting"; //$NON-NLS-1$
    private static final String ICON_RESOLVED = "iconResolved"; //$NON-NLS-1$
    private static final String ICON_INSTALLED = "iconInstalled"; //$NON-NLS-1$
    private static final String ICON_ACTIVE = "iconActive"; //$NON-NLS-1$

    /**
     * The three keys every item from createItem carries, besides NAME.
     */
    private static final String ICON = "icon"; //$NON-NLS-1$
    private static final String TYPE = "type"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$

    // INSTALL LOG ATTRIBUTES
    private static final String LOG = "log"; //$NON-NLS-1$
    /**
     * Key of the install log element; the log text itself sits under LOG inside it.
     */
    private static final String LOG_STATUS = "installLogStatus"; //$NON-NLS-1$

    // BUNDLE ATTRIBUTES
    private static final String REQUIRED_BUNDLES = "requiredBundles"; //$NON-NLS-1$
    private static final String BUNDLE_NAME = "bundleName"; //$NON-NLS-1$
    private static final String IMPORTED_PACKAGES = "importedPackages"; //$NON-NLS-1$
    private static final String EXPORTED_PACKAGES = "exportedPackages"; //$NON-NLS-1$
    private static final String PACKAGE_NAME = "packageName"; //$NON-NLS-1$
    private static final String COMMA = ","; //$NON-NLS-1$
    private static final String SERVICES_IN_USE = "servicesInUse"; //$NON-NLS-1$
    private static final String REGISTERED_SERVICES = "registeredServices"; //$NON-NLS-1$
    private static final String SERVICE_NAME = "serviceName"; //$NON-NLS-1$
    /**
     * Key for the path of the bundle's data area, or an empty string when none can be found.
     */
    private static final String DATAROOT = "dataroot"; //$NON-NLS-1$
    private static final String LOCATION = "location"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String ICON_BUNDLE = "iconBundle"; //$NON-NLS-1$
    private static final String BUNDLE = "bundle"; //$NON-NLS-1$
    private static final String SUB_FEATURE = "subFeature"; //$NON-NLS-1$
    private static final String FEATURE = "feature"; //$NON-NLS-1$
    /**
     * Serves both as the type of bundle items in the core and feature lists and as the key of the
     * single-bundle detail element.
     */
    private static final String STATUS = "bundleStatus"; //$NON-NLS-1$
    private static final String EMPTY_STRING =""; //$NON-NLS-1$
    private static final String AVAILABLE_FEATURE = "availableFeature"; //$NON-NLS-1$
    /**
     * Category name that decides which features the installed and available sections report.
     */
    private static final String JAZZ_SERVER_COMPONENT = "Jazz Server Component"; //$NON-NLS-1$
    private static final String ICON_FEATURE_OBJ = "iconFeatureObj"; //$NON-NLS-1$
    private static final String INSTALLED_FEATURE = "installedFeature"; //$NON-NLS-1$
    private static final String ITEMS = "items"; //$NON-NLS-1$
    private static final String CONNECTION_URL = "connectionURL"; //$NON-NLS-1$
    /**
     * Sent as connectionURL when the provision service reports no URL, so the key is always
     * present.
     */
    private static final String DISCONNECTED = "disconnected"; //$NON-NLS-1$
    private static final String INSTALL_LOG = "installLog"; //$NON-NLS-1$
    private static final String BUNDLE_ID = "bundleId"; //$NON-NLS-1$
    private static final String VERSION = "version"; //$NON-NLS-1$
    private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$
    private static final String CORE = "core"; //$NON-NLS-1$
    private static final String AVAILABLE = "available"; //$NON-NLS-1$
    /**
     * INSTALLED, AVAILABLE and CORE are each a request parameter name, a key in the reply and, for
     * the first two, the prefix of item ids.
     */
    private static final String INSTALLED = "installed"; //$NON-NLS-1$


    // RESOURCE FLAGS
    private static final int INSTALLED_STATUS = 0x0001;
    /**
     * One bit per reply section; processRestCmd ORs in a bit for each parameter given and then
     * tests each bit in turn.
     */
    private static final int AVAILABLE_STATUS = 0x0002;
    private static final int CORE_STATUS = 0x0004;
    private static final int FEATURE_STATUS = 0x0008;
    private static final int BUNDLE_STATUS = 0x0010;
        private static final int INSTALL_LOG_STATUS = 0x0020;
    /**
     * Default mask when no parameter set a bit: 0x0001 | 0x0002 | 0x0004 = 0x0007, so feature,
     * bundle and log details appear only when asked for.
     */
    private static final int ALL_STATUS = INSTALLED_STATUS | AVAILABLE_STATUS | CORE_STATUS;
    /**
     * Joins prefix and feature id, e.g. "installed~com.x_1.0"; the feature section keeps only the
     * text after the last '~'.
     */
    private static final char SEPARATOR = '~';

    public ProvStatusRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * cmdName is not read. Example: ?installed=true&bundleId=12 gives 0x0001 | 0x0010 = 0x0011, so
     * the reply has connectionURL, installed and bundleStatus but no core list.
     */
    @Override
    public void processRestCmd(String cmdName, HttpServletRequest req,
            HttpServletResponse res) throws IOException {
        // VALIDATE
        int statusLevel = 0;

        String installed = req.getParameter(INSTALLED);
        // Only the text "true", in any case, sets the bit; "yes" or "1" leave it clear.
        if (installed != null && installed.equalsIgnoreCase(String.valueOf(true))) {
            statusLevel |= INSTALLED_STATUS;
        }
        String available = req.getParameter(AVAILABLE);
        if (available != null && available.equalsIgnoreCase(String.valueOf(true))) {
            statusLevel |= AVAILABLE_STATUS;
        }
        String core = req.getParameter(CORE);
        if (core != null && core.equalsIgnoreCase(String.valueOf(true))) {
            statusLevel |= CORE_STATUS;
        }
        String featureId = req.getParameter(FEATURE_ID);
        String version = req.getParameter(VERSION);

        // The feature section needs both values, since it strips version off featureId; either one
        // alone is ignored.
        if (featureId != null && version != null) {
            statusLevel |= FEATURE_STATUS;
        }
        String bundleId = req.getParameter(BUNDLE_ID);
        // Any value sets the bit, even a non-numeric one; parsing happens only when the section is
        // built.
        if (bundleId != null) {
            statusLevel |= BUNDLE_STATUS;
        }

        String installLog = req.getParameter(INSTALL_LOG);
        if (installLog != null && installLog.equalsIgnoreCase(String.valueOf(true))) {
            statusLevel |= INSTALL_LOG_STATUS;
        }

        // A request with no recognized parameters gets the three default sections rather than an
        // empty reply.
        if ( statusLevel == 0) {
            statusLevel = ALL_STATUS;
        }
            // Create status element
        setContentType(req,res);
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();

        // Set connection attribute
        String connectionURL = provisionService.getConnectionURL();
        if (connectionURL == null) {
            connectionURL = DISCONNECTED;
        }
        status.put(CONNECTION_URL, connectionURL);

        // A ProvisionException from any section skips all later sections. Elements already added
        // stay, and the object is still serialized, so the client gets a partial but well-formed
        // reply.
        try {
            // INSTALLED
            if ((statusLevel & INSTALLED_STATUS) != 0) {
                JSONObject installedStatus = JSONObjectProxy.createJSONObject();
                status.put(INSTALLED, installedStatus);
                Feature[] installedFeatures = provisionService
                .getInstalledFeatureList();

                JSONArray featureList = JSONArrayProxy.createJSONArray();
                installedStatus.put(ITEMS, featureList);
                for (int i = 0; i < installedFeatures.length; i++) {
                    // Features without a category, or in any other category, are left out; the
                    // element still gets an items array, possibly empty.
                    if (installedFeatures[i].getCategoryName() != null
                            && installedFeatures[i].getCategoryName()
                            .equals(JAZZ_SERVER_COMPONENT)) {
                        // Example: id "com.x", version "1.0" gives item id "installed~com.x_1.0"
                        // and name "Label [1.0]".
                        String id = INSTALLED + SEPARATOR + installedFeatures[i].getId() + '_'
                                + installedFeatures[i].getVersion();

                        JSONObject feature = createItem(id, installedFeatures[i].getLabel() + " [" //$NON-NLS-1$
                                + installedFeatures[i].getVersion() + "]", //$NON-NLS-1$
                                INSTALLED_FEATURE, ICON_FEATURE_OBJ);
                        // The raw id and version are attached so a client can ask for this
                        // feature's contents without parsing the item id.
                        feature.put(FEATURE_ID,installedFeatures[i].getId());
                        feature.put(VERSION,installedFeatures[i].getVersion());
                        featureList.add(feature);
                    }
                }
            }

            // AVAILABLE
            if ((statusLevel & AVAILABLE_STATUS) != 0) {
                JSONObject availableStatus = JSONObjectProxy.createJSONObject();
                status.put(AVAILABLE, availableStatus);
                Category[] categories = provisionService.getAvailableCategoryList();
                Category serverCategory = null;
                // The first category with the matching name wins. If none matches, the available
                // element stays an empty object with no items key.
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i].getName().equals(JAZZ_SERVER_COMPONENT)) {
                        serverCategory = categories[i];
                        break;
                    }
                }
                if (serverCategory != null) {
                    Feature[] availableFeatures = provisionService
                    .getFeaturesForCategory(serverCategory.getName());
                    JSONArray featureList = JSONArrayProxy.createJSONArray();
                    availableStatus.put(ITEMS, featureList);
                    for (int i = 0; i < availableFeatures.length; i++) {
                        String id = AVAILABLE + SEPARATOR + availableFeatures[i].getId() + '_'
                                + availableFeatures[i].getVersion();

                        // Features already installed at the same version are left out, so this
                        // list holds only what could still be added.
                        if (!provisionService.isFeatureInstalled(availableFeatures[i]
                                                                                   .getId(), availableFeatures[i].getVersion())) {
                            JSONObject feature = createItem(id, availableFeatures[i].getLabel() + " [" //$NON-NLS-1$
                                    + availableFeatures[i].getVersion() + ']',
                                    AVAILABLE_FEATURE, ICON_FEATURE_OBJ);
                            feature.put(FEATURE_ID,availableFeatures[i].getId());
                            feature.put(VERSION,availableFeatures[i].getVersion());
                            featureList.add(feature);
                        }
                    }
                }
            }

            if ((statusLevel & CORE_STATUS) != 0) {
                JSONObject coreStatus = JSONObjectProxy.createJSONObject();
                status.put(CORE, coreStatus);
                // Collects the symbolic names of bundles that belong to installed features; the
                // core list reports every other bundle in the framework.
                List foundBundles = new ArrayList();
                Feature[] installedFeatures = provisionService
                .getInstalledFeatureList();
                for (int i = 0; i < installedFeatures.length; i++) {
                    Descriptor[] installedPluginDescriptors = provisionService
                    .getInstalledPluginList(installedFeatures[i].getId(),
                            installedFeatures[i].getVersion());
                    for (int j = 0; j < installedPluginDescriptors.length; j++) {
                        // getBundles returns every installed version of the symbolic name, or null
                        // when none exists; one name is enough because all versions share it.
                        Bundle[] bundles = packageAdmin.getBundles(
                                installedPluginDescriptors[j].getId(), null);
                        if (bundles != null) {
                            foundBundles.add(bundles[0].getSymbolicName());
                        }
                    }
                }
                Bundle[] bundles = bundleContext.getBundles();
                JSONArray bundleList = JSONArrayProxy.createJSONArray();
                coreStatus.put(ITEMS, bundleList);
                for (int i = 0; i < bundles.length; i++) {
                    // Core items use the numeric bundle id as their id, the form the bundleId
                    // parameter later parses.
                    if (!foundBundles.contains(bundles[i].getSymbolicName())) {
                        String bundleVersion = (String) bundles[i].getHeaders()
                        .get(Constants.BUNDLE_VERSION);
                        if (bundleVersion == null) {
                            bundleVersion = EMPTY_STRING;
                        }
                        // Name example: "org.x [1.2.0] [ACTIVE]", with an empty version between
                        // the brackets when the manifest has no Bundle-Version.
                        JSONObject bundleStatus = createItem(new Long(bundles[i].getBundleId()).toString(),
                                bundles[i].getSymbolicName() + " [" + bundleVersion + "] [" //$NON-NLS-1$ //$NON-NLS-2$
                                + getBundleStateAsString(bundles[i].getState()) + "]", //$NON-NLS-1$
                                STATUS, getBundleStateIcon(bundles[i].getState()));
                        bundleList.add(bundleStatus);
                    }
                }
            }

            if ((statusLevel & FEATURE_STATUS) != 0) {
                JSONObject featureStatus = JSONObjectProxy.createJSONObject();
                status.put(FEATURE, featureStatus);
                JSONArray items = JSONArrayProxy.createJSONArray();
                featureStatus.put(ITEMS, items);
                // CHOP THE FEATURE ID: the part after the last '~', less a trailing '_' + version
                String shortFeatureId = featureId.substring(featureId
                        .lastIndexOf(SEPARATOR) + 1);
                // Example: featureId "available~com.x_1.0" with version "1.0" becomes "com.x_1.0",
                // then "com.x". An id with no '~' makes lastIndexOf return -1, so the whole string
                // is kept.
                if (shortFeatureId.endsWith('_' + version)) {
                    shortFeatureId = shortFeatureId.substring(0, shortFeatureId.length() - version.length() - 1);
                }
                // Installed features list their plugins with live bundle state. Otherwise the
                // descriptors come from the available list and carry no state.
                if (provisionService.isFeatureInstalled(shortFeatureId, version)) {
                    Descriptor[] installedPluginDescriptors = provisionService
                    .getInstalledPluginList(shortFeatureId, version);
                    for (int j = 0; j < installedPluginDescriptors.length; j++) {
                        Bundle[] bundles = packageAdmin.getBundles(
                                installedPluginDescriptors[j].getId(), null);
                        JSONObject bundleStatus = null;
                        // A descriptor that resolves to a bundle is shown with that bundle's
                        // state. One that does not is shown as an expandable subfeature.
                        if (bundles != null) {
                            String bundleVersion = (String) bundles[0].getHeaders()
                            .get(Constants.BUNDLE_VERSION);
                            if (bundleVersion == null) {
                                bundleVersion = EMPTY_STRING;
                            }

                            bundleStatus = createItem(new Long(bundles[0].getBundleId()).toString(),
                                    bundles[0].getSymbolicName() + " [" + bundleVersion + "] [" //$NON-NLS-1$ //$NON-NLS-2$
                                    + getBundleStateAsString(bundles[0].getState()) + "]", STATUS, //$NON-NLS-1$
                                    getBundleStateIcon(bundles[0].getState()));
                        } else {
                            // The child id nests under the parent's, e.g.
                            // "installed~com.x_1.0~com.y_2.0", and a follow-up query strips it
                            // back to "com.y".
                            bundleStatus = createItem(featureId + SEPARATOR + installedPluginDescriptors[j].getId()
                                    + '_' + installedPluginDescriptors[j].getVersion(),
                                    installedPluginDescriptors[j].getId() + " [" //$NON-NLS-1$
                                    + installedPluginDescriptors[j].getVersion() + "]", //$NON-NLS-1$
                                    SUB_FEATURE, ICON_FEATURE_OBJ);
                            bundleStatus.put(FEATURE_ID,installedPluginDescriptors[j].getId());
                            bundleStatus.put(VERSION,installedPluginDescriptors[j].getVersion());
                        }
                        items.add(bundleStatus);
                    }
                } else {
                    // FEATURE
                    Descriptor[] availablePluginDescriptors = provisionService
                    .getAvailablePluginList(shortFeatureId, version);
                    for (int j = 0; j < availablePluginDescriptors.length; j++) {

                        // Descriptors of the includes type are subfeatures. All others are shown
                        // as plain bundles with the generic bundle icon.
                        boolean isSubfeature = availablePluginDescriptors[j]
                                                                          .getType()
                                                                          .equals(DescriptorType.includesDescriptorType);
                        // ICON logic
                        String type = isSubfeature?SUB_FEATURE:BUNDLE;
                        String icon = isSubfeature?ICON_FEATURE_OBJ: ICON_BUNDLE;

                        JSONObject bundleDescriptor = createItem(featureId + SEPARATOR + availablePluginDescriptors[j].getId()
                                + '_' + availablePluginDescriptors[j].getVersion(),
                                // NAME
                                availablePluginDescriptors[j].getId() + " [" //$NON-NLS-1$
                                + availablePluginDescriptors[j].getVersion() + "]", type, icon); //$NON-NLS-1$

                        // Only subfeatures get featureId and version, since only they can be
                        // expanded by another feature query.
                        if (isSubfeature) {
                            bundleDescriptor.put(FEATURE_ID, availablePluginDescriptors[j]
                                                                                                .getId());
                            bundleDescriptor
                            .put(VERSION, availablePluginDescriptors[j]
                                                                        .getVersion());
                        }
                        items.add(bundleDescriptor);
                    }
                }
            }

            if ((statusLevel & BUNDLE_STATUS) != 0) {
                JSONObject bundleStatus = JSONObjectProxy.createJSONObject();
                status.put(STATUS, bundleStatus);

                try {
                    // A non-numeric value throws NumberFormatException, caught below, which leaves
                    // the bundleStatus element empty.
                    long id = Long.valueOf(bundleId);
                    Bundle bundle = bundleContext.getBundle(id);
                    // A number that matches no installed bundle leaves the element empty too.
                    if (bundle != null) {
                        bundleStatus.put(NAME, bundle.getSymbolicName());
                        bundleStatus.put(LOCATION, bundle.getLocation());

                        // OSGi gives a bundle context only while the bundle is starting, active or
                        // stopping, so a merely resolved bundle reports an empty dataroot.
                        BundleContext bc = bundle.getBundleContext();
                        if (bc != null) {
                            // The framework returns null here when it has no file system support.
                            File dataFile = bc.getDataFile(EMPTY_STRING);
                            if (dataFile != null) {
                                bundleStatus.put(DATAROOT, dataFile.getPath());
                            } else {
                                bundleStatus.put(DATAROOT, EMPTY_STRING);
                            }
                        } else {
                            bundleStatus.put(DATAROOT, EMPTY_STRING);
                        }

                        JSONArray registeredServices = JSONArrayProxy.createJSONArray();
                        // A bundle that registered nothing yields null; the key is still written,
                        // with an empty array.
                        ServiceReference[] srs = bundle.getRegisteredServices();
                        if (srs != null) {
                            // Loop through services, construct tree list of objectClass
                            // properties.
                            Set set = new TreeSet();
                            for (int i = 0; i < srs.length; i++) {
                                String[] objectClass = (String[]) srs[i]
                                                                         .getProperty(Constants.OBJECTCLASS);
                                for (int j = 0; j < objectClass.length; j++) {
                                    if (!set.contains(objectClass[j])) {
                                        set.add(objectClass[j]);
                                    }
                                }
                            }
                            for (Iterator itr = set.iterator(); itr.hasNext();) {
                                String service = (String) itr.next();
                                JSONObject registeredService = JSONObjectProxy.createJSONObject();
                                registeredService.put(SERVICE_NAME, service);
                                registeredServices.add(registeredService);
                            }
                        }
                        bundleStatus.put(REGISTERED_SERVICES, registeredServices);

                        JSONArray servicesInUse = JSONArrayProxy.createJSONArray();
                        // Lists the interfaces of services this bundle currently gets from others,
                        // deduplicated and sorted the same way.
                        ServiceReference[] siu = bundle.getServicesInUse();
                        if (siu != null) {
                            Set set = new TreeSet();
                            for (int i = 0; i < siu.length; i++) {
                                String[] objectClass = (String[]) siu[i]
                                                                       .getProperty(Constants.OBJECTCLASS);
                                for (int j = 0; j < objectClass.length; j++) {
                                    if (!set.contains(objectClass[j])) {
                                        set.add(objectClass[j]);
                                    }
                                }
                            }
                            for (Iterator itr = set.iterator(); itr.hasNext();) {
                                String service = (String) itr.next();
                                JSONObject serviceInUse = JSONObjectProxy.createJSONObject();
                                serviceInUse.put(SERVICE_NAME, service);
                                servicesInUse.add(serviceInUse);
                            }
                        }
                        bundleStatus.put(SERVICES_IN_USE, servicesInUse);

                        JSONArray exportedPackages = JSONArrayProxy.createJSONArray();
                        String eps = (String) bundle.getHeaders().get(
                                Constants.EXPORT_PACKAGE);
                        if (eps != null) {
                            // Each comma-separated clause becomes one entry, with its attributes
                            // and directives left in the string.
                            StringTokenizer st = new StringTokenizer(eps, COMMA);
                            while (st.hasMoreTokens()) {
                                String ep = st.nextToken();
                                JSONObject exportedPackage = JSONObjectProxy.createJSONObject();
                                exportedPackage.put(PACKAGE_NAME, ep);
                                exportedPackages.add(exportedPackage);
                            }
                        }
                        bundleStatus.put(EXPORTED_PACKAGES, exportedPackages);

                        JSONArray importedPackages = JSONArrayProxy.createJSONArray();
                        String ips = (String) bundle.getHeaders().get(
                                Constants.IMPORT_PACKAGE);
                        if (ips != null) {
                            StringTokenizer st = new StringTokenizer(ips, COMMA);
                            while (st.hasMoreTokens()) {
                                String ip = st.nextToken();
                                JSONObject importedPackage = JSONObjectProxy.createJSONObject();
                                importedPackage.put(PACKAGE_NAME, ip);
                                importedPackages.add(importedPackage);
                            }
                        }
                        bundleStatus.put(IMPORTED_PACKAGES, importedPackages);

                        JSONArray requiredBundles = JSONArrayProxy.createJSONArray();
                        String rbs = (String) bundle.getHeaders().get(
                                Constants.REQUIRE_BUNDLE);
                        if (rbs != null) {
                            StringTokenizer st = new StringTokenizer(rbs, COMMA);
                            while (st.hasMoreTokens()) {
                                String rb = st.nextToken();
                                JSONObject requiredBundle = JSONObjectProxy.createJSONObject();
                                requiredBundle.put(BUNDLE_NAME, rb);
                                requiredBundles.add(requiredBundle);
                            }
                        }
                        bundleStatus.put(REQUIRED_BUNDLES, requiredBundles);
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // The log text is passed through as the provision service returns it.
            if ((statusLevel & INSTALL_LOG_STATUS) != 0) {
                JSONObject installLogStatus = JSONObjectProxy.createJSONObject();
                status.put(LOG_STATUS, installLogStatus);
                installLogStatus.put(LOG, provisionService.getInstallLog());
            }
        } catch (ProvisionException e) {
            e.printStackTrace();
        }

        // Reached after a ProvisionException as well, so a reply is written unless an IOException
        // or a runtime error escapes.
        status.serialize(w, true);
    }

    /**
     * Every list entry has these four keys; callers add featureId and version afterwards to
     * entries that can be expanded.
     */
    private JSONObject createItem(String id, String name, String type, String icon){
        JSONObject item = JSONObjectProxy.createJSONObject();
        item.put(ID,id);
        item.put(NAME, name);
        item.put(TYPE,type);
        item.put(ICON,icon);

        return item;
    }

    /**
     * UNINSTALLED and any unrecognized code get the generic bundle icon, since the switch lists
     * only the five other states.
     */
    private String getBundleStateIcon(int state) {
        String icon = EMPTY_STRING;
        switch(state) {
        case Bundle.INSTALLED:
            icon = ICON_INSTALLED;
            break;
        case Bundle.RESOLVED:
            icon = ICON_RESOLVED;
            break;
        case Bundle.STARTING:
            icon = ICON_STARTING;
            break;
        case Bundle.STOPPING:
            icon = ICON_STOPPING;
            break;
        case Bundle.ACTIVE:
            icon = ICON_ACTIVE;
            break;
        default:
            icon = ICON_BUNDLE;
            break;
        }

        return icon;
    }

    /**
     * Any code outside the six OSGi states maps to UNKNOWN, so the bracketed state in an item name
     * is never empty.
     */
    private String getBundleStateAsString(int state) {
        String stateAsString = EMPTY_STRING;
        switch (state) {
        case Bundle.UNINSTALLED:
            stateAsString = UNINSTALLED;
            break;
        case Bundle.INSTALLED:
            stateAsString = INSTALLED_STATE;
            break;
        case Bundle.RESOLVED:
            stateAsString = RESOLVED;
            break;
        case Bundle.STARTING:
            stateAsString = STARTING;
            break;
        case Bundle.STOPPING:
            stateAsString = STOPPING;
            break;
        case Bundle.ACTIVE:
            stateAsString = ACTIVE;
            break;
        default:
            stateAsString = UNKNOWN;
            break;
        }
        return stateAsString;
    }


}
