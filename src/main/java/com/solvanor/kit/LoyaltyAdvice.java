/*
 * Subclasses LoyaltyNotification without adding any fields or methods, so it inherits everything
 * unchanged.
 */
package com.solvanor.kit;

public class LoyaltyAdvice extends LoyaltyNotification  {

}
