package com.brivirex.sdk.repositories;

import com.brivirex.sdk.internal.common.ConfigurationStore;
import com.brivirex.sdk.internal.subjects.ValueSubject;
import com.brivirex.sdk.internal.optional.Optional;

import java.util.UUID;

public class UserIdRepositoryImpl {
  // Key for SDK storage used to save our internally-generated UUID to reuse across
  // app restarts when no external id has been provided.
  private static final String INTERNAL_USER_ID_KEY = "candlestick.sdk.internal-user-id";

  public final ConfigurationStore storage;

  // User-provided user id
  public String externalUserId;

  public UserIdRepositoryImpl(ConfigurationStore storage) {
    // Creates a subject holding an empty value; the result is not kept
    ValueSubject.createDefault(Optional.EMPTY);
    this.storage = storage;
  }

  /**
   * Order is the external id, then the stored internal id, then a new UUID. An external id never
   * replaces the stored one, so resetting it to null falls back to the earlier internal id.
   */
  public String getUserId() {
    if (externalUserId != null) {
      return externalUserId;
    }
    String internalUserId = storage.get(INTERNAL_USER_ID_KEY);
    if (internalUserId != null) {
      return internalUserId;
    }
    // If there is no user-provided user id and there is no internally generated user id,
    // the user id will be this one -- a randomly generated UUID. Once this UUID has been
    // generated, we store it in the SDK storage to make sure our UUID reuse works across
    // app restarts.
    String newUserId = UUID.randomUUID().toString();
    storage.put(INTERNAL_USER_ID_KEY, newUserId);
    return newUserId;
  }

  public void setExternalUserId(String externalUserId) {
    this.externalUserId = externalUserId;
  }
}
