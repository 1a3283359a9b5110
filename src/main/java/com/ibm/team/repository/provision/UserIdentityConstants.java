package com.ibm.team.repository.provision;

/**
 * ATTR_USERID and ATTR_ROLES are the key names written by AuthHelper's JSON identity response.
 */
public interface UserIdentityConstants {

	/**
     * The path to the first-party identity servlet.
     */
    public static final String IDENTITY_PATH = "authenticated/identity";

    /**
     * The path to the delegated identity servlet.
     */
    public static final String DELEGATED_IDENTITY_PATH = "/authenticated_identity";

    /**
     * Response attribute providing the authenticated user ID.
     */
    public static final String ATTR_USERID = "userId";

    /**
     * Response attribute providing the set of roles of the authenticated user. 
     */
    public static final String ATTR_ROLES = "roles";

    /**
     * A request query parameter naming the path to redirect to.
     */
    public static final String QUERY_PARAM_REDIRECT = "redirectPath";

    /**
     * A request header defining whether a 302 response redirect is
     * permissible.
     */
    public static final String HEADER_NO_REDIRECT = "X-com-ibm-team-repository-servlet-identity-no-redirect";

    /**
     * A request cookie used to prevent looping on the servlet.
     */
    public static final String COOKIE_LOOP_AVOIDANCE = "X-com-ibm-team-foundation-auth-loop-avoidance";
    
    /**
     * String.valueOf makes these values non-constant expressions, so other classes read them at
     * run time instead of inlining the literal at compile time.
     */
    public static final String JAZZ_AUTH_TOKEN_COOKIE_NAME = String.valueOf("JAZZ_AUTH_TOKEN");  //$NON-NLS-1$
    /**
     * AuthHelper clears cookies whose names merely start with this value, so any longer name
     * sharing the prefix is also cleared on logout.
     */
    public static final String JAF_ACCESS_TOKEN_PREFIX = String.valueOf("jfs-oauth-access-token"); //$NON-NLS-1$
    public static final String JAF_ACCESS_TOKEN_SECRET_PREFIX = String.valueOf("jfs-oauth-access_token-secret"); //$NON-NLS-1$
    public static final String JAF_REQUEST_TOKEN_COOKIE_PREFIX = String.valueOf("jfs-request-token-"); //$NON-NLS-1$
    public static final String JAF_LEGACY_REALM_MAPPING = String.valueOf("jfs-oauth-realm-mapping");  //$NON-NLS-1$


}
