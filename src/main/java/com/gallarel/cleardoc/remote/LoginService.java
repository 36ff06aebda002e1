/*
 * Declares an empty public class with no fields or methods.
 */
package com.gallarel.cleardoc.remote;

public class LoginService {
}
