/*
 * Success and failure handlers do nothing; subclasses override what they need.
 */
package com.lorribex.service;

public abstract class ServiceAgentCallback {

  public void onSuccess(Object response) {
    return;
  }

  public void onFailure(Exception error) {
    return;
  }
}
