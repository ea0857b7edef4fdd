// Stand-in for Tencent's QQ SDK (served by no registry; a sign-in service is not rebuilt).
package com.tencent.tauth;

/**
 * Empty here; the SDK's UiError holds errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
