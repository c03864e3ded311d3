/*
 * Implements the SignatureEdDSA interface for Ed448 with members that all throw
 * UnsupportedOperationException. Each one carries the same message naming Java 15 as the
 * requirement, and none returns normally.
 */
package com.jcraft.jsch.jce;

import com.jcraft.jsch.SignatureEdDSA;

/** Stub for JVMs without EdDSA support; every use, including construction, throws. */
public class SignatureEd448 implements SignatureEdDSA {
  /**
   * Construction already throws, so no instance can exist and the method bodies below are never
   * reached. Callers meet the failure when they create the signer, not at init, sign or verify.
   */
  public SignatureEd448() {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

  @Override
  public void init() throws Exception {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

  @Override
  public void setPubKey(byte[] pubkey) throws Exception {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

  @Override
  public void setPrvKey(byte[] prvkey) throws Exception {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

  @Override
  public byte[] sign() throws Exception {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

  @Override
  public void update(byte[] H) throws Exception {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

  @Override
  public boolean verify(byte[] sig) throws Exception {
    throw new UnsupportedOperationException("SignatureEd448 requires Java15+.");
  }

}
