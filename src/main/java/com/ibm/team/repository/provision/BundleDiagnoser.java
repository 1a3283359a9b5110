/*
 * Explains why bundles fail to resolve by writing text into a caller-supplied buffer. diagnose
 * keeps the bundles whose revision has no wiring and passes them to getResolutionReport. That
 * method registers a resolver hook factory, asks the framework to resolve those bundles, and reads
 * the report the hook captured. Then for each unresolved bundle it appends a status line and that
 * bundle's report message. The hook is registered only for the length of one resolve call.
 */
package com.ibm.team.repository.provision;

import com.ibm.team.repository.provision.internal.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.report.resolution.ResolutionReport;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Writes resolution diagnostics for the given bundles into a buffer, using the
 * framework's resolution report for the bundles that are not yet resolved.
 */

public class BundleDiagnoser {
    private static final String NLS_BUNDLE_IS_NOT_RESOLVED = "BundleDiagnoser.BundleIsNotResolved";

    private StringBuffer buffer;
    private BundleContext context;

    /**
     * The framework calls begin on this registered factory for every resolve operation while it is
     * registered.
     */
    private static class DiagosticReportListener implements ResolverHookFactory {

        /**
         * Leaves every candidate collection untouched and only implements
         * ResolutionReport.Listener, so the framework can hand it the report for the resolve it
         * took part in.
         */
        class DiagosticResolverHook implements ResolverHook, ResolutionReport.Listener {

            public void end() {
            }

            public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
            }

            public void filterResolvable(Collection<BundleRevision> candidates) {
            }

            public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisionCandidates) {
            }

            public void handleResolutionReport(ResolutionReport pReport) {
                report = pReport;
            }

        }

        /**
         * Written from the hook callback during the resolve and read afterwards through getReport;
         * it stays null until a report is delivered.
         */
        volatile ResolutionReport report = null;
        private final Collection<BundleRevision> targetTriggers;

        /**
         * Uses the same no-wiring test as diagnose, so the targets are exactly the revisions still
         * waiting to resolve.
         */
        public DiagosticReportListener(List<Bundle> bundles) {
            targetTriggers = new ArrayList<BundleRevision>();
            for (final Bundle bundle : bundles) {
                final BundleRevision revision = bundle.adapt(BundleRevision.class);
                if (revision != null && revision.getWiring() == null) {
                    targetTriggers.add(revision);
                }
            }
        }

        public ResolverHook begin(Collection<BundleRevision> triggers) {
            // A hook is made only when this resolve covers every target, so unrelated resolve
            // operations get none; with two unresolved targets both triggered, containsAll is
            // true. An empty target list matches any resolve.
            if (triggers.containsAll(targetTriggers)) {
                return new DiagosticResolverHook();
            } else {
                return null;
            }
        }

        ResolutionReport getReport() {
            return report;
        }
    }

    public BundleDiagnoser(BundleContext context, StringBuffer buffer) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer must not be null"); //$NON-NLS-1$
        }
        setBundleContext(context);
        setBuffer(buffer);
    }

    /**
     * Bundles that are already wired, or that have no revision, produce no output at all.
     */
    public void diagnose(List<Bundle> bundles) {
        if (bundles == null) {
            throw new IllegalArgumentException("bundles must not be null"); //$NON-NLS-1$
        }
        StringBuffer buff = getBuffer();
        List<Bundle> unresolved = new ArrayList<Bundle>();
        for (final Bundle bundle : bundles) {
            final BundleRevision revision = bundle.adapt(BundleRevision.class);
            if (revision != null && revision.getWiring() == null) {
                unresolved.add(bundle);
            }
        }
        ResolutionReport report = getResolutionReport(unresolved);
        // Every unresolved bundle gets the status line followed by its entry from the single
        // report; resolved bundles are not reported.
        for (final Bundle bundle : unresolved) {
            final BundleRevision revision = bundle.adapt(BundleRevision.class);
            if (revision != null) {
                logInvalidBundle(bundle);
                buff.append(report.getResolutionReportMessage(revision));
                buff.append('\n');
            }
        }
    }

    private StringBuffer getBuffer() {
        return buffer;
    }

    private ResolutionReport getResolutionReport(List<Bundle> bundles) {
        DiagosticReportListener reportListener = new DiagosticReportListener(bundles);
        // Registered before resolveBundles so that begin is consulted for this resolve; the
        // finally block unregisters it even if resolving throws, so later resolves are not hooked.
        ServiceRegistration<ResolverHookFactory> hookReg = context.registerService(ResolverHookFactory.class, reportListener, null);
        try {
            // The system bundle's FrameworkWiring drives the resolve of only the listed bundles.
            Bundle systemBundle = context.getBundle("System Bundle"); //$NON-NLS-1$
            FrameworkWiring frameworkWiring = systemBundle.adapt(FrameworkWiring.class);
            frameworkWiring.resolveBundles(bundles);
            // Read only after resolveBundles returns, when the hook has had its chance to receive
            // the report.
            return reportListener.getReport();
        } finally {
            hookReg.unregister();
        }
    }

    private void logInvalidBundle(Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        Object id = bundle.getBundleId();
        String pattern = Messages.getServerString(NLS_BUNDLE_IS_NOT_RESOLVED);
        // Fills the pattern with the symbolic name, the numeric bundle id and the literal state
        // name, giving one status line per bundle.
        String message = NLS.bind(pattern, new Object[] { symbolicName, id, "RESOLVED" }); //$NON-NLS-1$
        StringBuffer buff = getBuffer();
        buff.append(message);
        buff.append('\n');
    }

    private void setBuffer(StringBuffer buffer) {
        this.buffer = buffer;
    }

    private void setBundleContext(BundleContext context) {
        this.context = context;
    }
}
