package com.gallarel.cleardoc.deeplinking;

/**
 * The "site_user" object nested in OvraSession. No code reads its fields, so Gson maps none of
 * them.
 */
public class SiteUser {
}
