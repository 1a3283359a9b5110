/*
 * Installs one feature named by the featureId parameter and answers with JSON. The version comes
 * from the version parameter, or, when fuzzy is true, from the first available feature whose id
 * equals featureId exactly. If that id and version are already installed, a note is written
 * instead of installing. Otherwise the service installs the feature into a text buffer, and the
 * reply lists the dependency features it returned. The buffered text goes under output, and any
 * ProvisionException message goes under error.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.json.JSONArray;
import com.ibm.team.repository.provision.internal.json.JSONArrayProxy;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;
import com.ibm.team.repository.provision.model.Feature;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class InstallFeatureRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error";
	private static final String OUTPUT = "output";
	private static final String DEPENDENCY_FEATURES = "dependencyFeatures";
	private static final String ID = "id";
	private static final String FUZZY = "fuzzy";
	private static final String START = "start";
	private static final String VERSION = "version";
	private static final String FEATURE_ID = "featureId";

	public InstallFeatureRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	@Override
	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject installResult = JSONObjectProxy.createJSONObject();
		String featureId = req.getParameter(FEATURE_ID);
		String version = req.getParameter(VERSION);
		boolean start = false;
		String startFeature = req.getParameter(START);
		// Only a case-insensitive "true" sets the flag; a missing value or any other value, such
		// as "yes", leaves it false. The same rule applies to fuzzy below.
		if (startFeature != null && startFeature.equalsIgnoreCase(String.valueOf(true))) {
			start = true;
		}

		boolean fuzzySearch = false;
		String fuzzy = req.getParameter(FUZZY);
		if (fuzzy != null && fuzzy.equalsIgnoreCase(String.valueOf(true))) {
			fuzzySearch = true;
		}
		// Without a featureId no lookup or install happens, and an empty object is returned.
		if (featureId != null) {
			try {
				String featureIdToInstall = null;
				String versionToInstall = null;
				// The fuzzy branch ignores the version parameter and takes the listed version of
				// the first exact id match. With no match, both values stay null.
				if (fuzzySearch) {
					Feature[] availableFeatures = provisionService.getAvailableFeatureList();
					for (int i = 0; i < availableFeatures.length; i++) {
						if (availableFeatures[i].getId().equals(featureId)) {
							featureIdToInstall = availableFeatures[i].getId();
							versionToInstall = availableFeatures[i].getVersion();
							break;
						}
					}
				} else {
					featureIdToInstall = featureId;
					versionToInstall = version;
				}
				StringWriter sw = new StringWriter();
				// Unless both an id and a version are known, nothing is installed and output is
				// omitted. So featureId with no version and no fuzzy flag returns an empty object.
				if (featureIdToInstall != null && versionToInstall != null) {
					if (!provisionService.isFeatureInstalled(featureIdToInstall, versionToInstall)) {
						// The install writes its progress text into sw, and that text later
						// becomes the output field.
						Feature[] dependencyFeatures = provisionService.installFeature(featureIdToInstall, versionToInstall, sw, start, true);
						JSONArray dependencyFeaturesArray = JSONArrayProxy.createJSONArray();
						for (int i = 0; i < dependencyFeatures.length; i++) {
							JSONObject dependencyFeature = JSONObjectProxy.createJSONObject();
							dependencyFeature.put(ID, dependencyFeatures[i].getId());
							dependencyFeature.put(VERSION, dependencyFeatures[i].getVersion());
							dependencyFeaturesArray.add(dependencyFeature);
						}
						installResult.put(DEPENDENCY_FEATURES, dependencyFeaturesArray);
					} else {
						// The note names the feature as id_version, for example
						// com.example.feature_1.0.0.
						sw.write(NLS.bind(ClientMessages.getString("InstallFeatureRestCommand.feature.already.installed", req),
								featureIdToInstall + '_' + versionToInstall));
					}
					installResult.put(OUTPUT, sw.toString());
				}
			} catch (ProvisionException e) {
				installResult.put(ERROR, e.getMessage());
			}
		}
		installResult.serialize(w);
	}
}
