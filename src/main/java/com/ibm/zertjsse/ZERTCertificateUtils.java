package com.ibm.zertjsse;

import com.ibm.zos.net.SiocSSecattr;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A class to process a certificate for zERT.
 */
class ZERTCertificateUtils {

  /**
   * debug may be null when tracing is off. Every trace call in this class checks for that first,
   * and new calls must do the same to avoid a NullPointerException.
   */
  private static Debug debug = Debug.getInstance("zertjsse");

  private static final String className =
      "com.ibm.zertjsse.ZERTCertificateUtils";

  /**
   * Sets the peer certificates into the application environment specific secattr ioctl.
   *
   * @param ioctl         The SiocSSecattr class to which the certificate must be saved.
   * @param cert          The certificate to be saved
   * @param zertStatus    How much information can be collected
   * @param zertRole      Whether we are a client or a server
   */
  protected static void addCertificateInformation(
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      SiocSSecattr.Status        zertStatus,
      Role                       zertRole)
  {
    final String methodName = "addCertificateInformation";

    // The trace message, including the certificate's full toString(), is built only when debug is
    // non-null, so the cost is paid only while tracing.
    if (debug != null) Debug.traceEntry(debug, className, methodName, 
        "ioctl: " + ioctl + 
        ", cert: " + cert + 
        ", status: " + zertStatus +
        ", role: " + zertRole);

    // Every add step below catches and logs its own exceptions, so one unreadable field never
    // stops the later ones. This outer catch only sees failures raised directly here, such as a
    // null zertStatus. The six summary fields are always attempted before the status check, and
    // the full encoding is added last, only when the status allows it.
    try {
      addCertSerial(ioctl, cert, zertRole);
      addCertSignatureInformation(ioctl, cert, zertRole);
      addCertTime(ioctl, cert, zertRole);
      addCertPublicKeyInformation(ioctl, cert, zertRole);
      addCertSdn(ioctl, cert, zertRole);
      addCertIdn(ioctl, cert, zertRole);
      // A null zertStatus throws here after all six summary fields have already been set. The
      // catch below logs it, and the full certificate is then not added. Any status other than
      // SECATTR_ENABLED_CERT sends the summary fields only.
      if (zertStatus.equals(SiocSSecattr.Status.SECATTR_ENABLED_CERT)) {
        if (debug != null) Debug.traceText(debug, className, methodName,
            "zERT is enabled for sending complete certificates");
        // This is the only step gated by the status; the complete DER encoding is sent only at the
        // SECATTR_ENABLED_CERT level.
        addCert(ioctl, cert, zertRole);
      }
      else {
        if (debug != null) Debug.traceText(debug, className, methodName,
            "zERT is not enabled for sending complete certificates");
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate information to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    // This method never throws to its caller; every failure ends as a trace entry, and with debug
    // null it leaves no record at all.
    if (debug != null) Debug.traceExit(debug, className, methodName);

  }

  /**
   * Get a certificate's serial number and return it as a decimal String.
   *
   * @param X509Cert            The certificate from which you want to extract information.
   *
   * @return zertCertSerial     The certificate serial number.
   */
  private static String getCertSerial(
      X509Certificate           X509Cert)
  {
    final String methodName = "getCertSerial";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // The empty string is what reaches the ioctl when the serial cannot be read.
    String zertCertSerial = "";
    // A null certificate also throws inside this try, so the caller gets the empty string rather
    // than an exception.
    try {
      BigInteger certSerial = X509Cert.getSerialNumber();
      // BigInteger.toString() gives plain base 10 with no padding. For example, a serial of 0x1234
      // is sent as "4660", and a negative serial keeps its leading minus sign.
      zertCertSerial = certSerial.toString();
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain certificate serial number for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertCertSerial);

    return zertCertSerial;
  }


  /**
   * Get certificate signature information and return it as values of a ZERTSignatureInformation
   * class.
   *
   * @param X509Cert             The certificate from which you want to extract information.
   *
   * @return zertCertSigInfo     The certificate signature information.
   */
  private static ZERTSignatureInformation getCertSignatureInformation(
      X509Certificate            X509Cert) 
  {
    final String methodName = "getCertSignatureInformation";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // The no-argument instance is the fallback, so this method never returns null. When
    // getSigAlgName or the named constructor throws, including for a null certificate, the default
    // field values are what get sent.
    ZERTSignatureInformation zertCertSigInfo = new ZERTSignatureInformation();

    try {
      String certSigName = X509Cert.getSigAlgName();
      zertCertSigInfo = new ZERTSignatureInformation(certSigName);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain certificate signature information for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertCertSigInfo);

    return zertCertSigInfo;
  }


  /**
   * Get the notAfter time of a certificate and return it as a Date type.
   *
   * @param X509Cert           The certificate from which you want to extract information.
   *
   * @return zertNotAfter      The notAfter time of the certificate.
   */
  private static Date getCertTime(
      X509Certificate         X509Cert)
  {
    final String methodName = "getCertTime";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // null is returned when notAfter cannot be read, and addCertTime passes that null straight to
    // the setter.
    Date zertNotAfter = null;
    try {
      zertNotAfter = X509Cert.getNotAfter();
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain certificate not after date for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertNotAfter);

    return zertNotAfter;
  }


  /**
   * Get public key information from a certificate.
   *
   * @param X509Cert            The certificate from which you want to extract information.
   *
   * @return zertPubKeyInfo     The certificate public key information.
   */
  private static ZERTPublicKeyInformation getCertPublicKeyInformation(
      X509Certificate                    X509Cert)
  {
    final String methodName = "getCertPublicKeyInformation";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // The no-argument instance is the fallback, so this method never returns null. When
    // getPublicKey or the named constructor throws, the default key type and length are what get
    // sent.
    ZERTPublicKeyInformation zertPubKeyInfo = new ZERTPublicKeyInformation();

    try {
      PublicKey certPublicKey = X509Cert.getPublicKey();
      zertPubKeyInfo = new ZERTPublicKeyInformation(certPublicKey);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain certificate public key information for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertPubKeyInfo);

    return zertPubKeyInfo;
  }


  /**
   * Get subject distinguished name from a certificate.
   *
   * @param X509Cert            The certificate from which you want to extract information.
   *
   * @return zertCertSDN        The certificate subject distinguished name.
   */
  private static String getCertSdn( 
      X509Certificate       X509Cert)
  {
    final String methodName = "getCertSdn";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // The empty string is returned when the subject name cannot be read, including for a null
    // certificate.
    String zertCertSdn = "";
    try {
      zertCertSdn = X509Cert.getSubjectDN().getName();
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain subject distinguished name of certificate for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertCertSdn);

    return zertCertSdn;
  }


  /**
   * Get issuer distinguished name from a certificate.
   *
   * @param X509Cert            The certificate from which you want to extract information.
   *
   * @return zertCertIDN        The certificate issuer distinguished name.
   */
  private static String getCertIdn(
      X509Certificate        X509Cert)
  {
    final String methodName = "getCertIdn";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // The empty string is returned when the issuer name cannot be read, including for a null
    // certificate.
    String zertCertIdn = "";
    try {
      zertCertIdn = X509Cert.getIssuerDN().getName();
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain issuer distinguished name of certificate for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertCertIdn);

    return zertCertIdn;
  }


  /**
   * Get the certificate in a byte array format.
   *
   * @param X509Cert           The certificate from which you want to extract information.
   *
   * @return zertCert          The certificate.
   */
  private static byte[] getCert(
      X509Certificate    X509Cert)
  {
    final String methodName = "getCert";

    if (debug != null) Debug.traceEntry(debug, className, methodName);

    // null is returned when the encoding fails, and addCert passes that null to the setter
    // unchanged.
    byte[] zertCert = null;
    try {
      zertCert = X509Cert.getEncoded();
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to obtain full certificate for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName, zertCert);

    return zertCert;
  }


  /**
   * Adds certificate serial number information to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which the certificate serial must be saved
   * @param cert               The certificate from which you want to add certificate serial
   *                           information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertSerial( 
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      Role                       zertPartner)
  {
    final String methodName = "addCertSerial";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try {
      // getCertSerial catches its own failures, so this catch only sees errors from the role check
      // or the setter.
      String zertCertSerial = getCertSerial(cert);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Calling setSecattriTlsXCertSerial with secattriTlsCertSerial: " + zertCertSerial);

      // A role that is neither CLIENT nor SERVER sets no field and still logs success. A null role
      // throws a NullPointerException, which the catch below logs. The same rule holds for every
      // client/server selection in this class.
      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertSerial(zertCertSerial);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertSerial(zertCertSerial);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Called setSecattriTlsXCertSerial successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Unable to send certificate serial to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate signature information to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which the information must be saved.
   * @param cert               The certificate from which you want to add information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertSignatureInformation(
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      Role                       zertPartner)
  {
    final String methodName = "addCertSignatureInformation";

    // A failure reading the algorithm name is absorbed inside getCertSignatureInformation, so the
    // defaults are still sent and this method returns normally.
    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try
    {
      ZERTSignatureInformation zertSigInfo = getCertSignatureInformation(cert);

      // zertSigInfo is never null here, because getCertSignatureInformation always returns an
      // instance. The three values go out through separate calls, each with its own catch, so a
      // failure setting one still lets the others be set.
      addCertSignatureMethod(ioctl, zertSigInfo.secattriTlsCertSignatureMethod, zertPartner);
      addCertEncMethod(ioctl, zertSigInfo.secattriTlsCertEncMethod, zertPartner);
      addCertDigestAlg(ioctl, zertSigInfo.secattriTlsCertDigestAlg, zertPartner);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Unable to send certificate signature information to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate signature method to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl                      The SiocSSecattr class to which the signature method must
   *                                   be saved
   * @param secattriTlsCertSignatureMethod The certificate signature method
   * @param zertPartner                Whether we are a client or a server
   */
  private static void addCertSignatureMethod(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertSignatureMethod,
      Role                     zertPartner) 
  {
    // The value arrives already mapped to a short by ZERTSignatureInformation and is passed on
    // without any range check.
    final String methodName = "addCertSignatureMethod";

    if (debug != null) Debug.traceEntry(debug, className, methodName, 
        "ioctl: " + ioctl +
        ", secattriTlsCertSignatureMethod: " + secattriTlsCertSignatureMethod + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertSignatureMethod with secattriTlsCertSignatureMethod: " + 
          secattriTlsCertSignatureMethod);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertSignatureMethod(secattriTlsCertSignatureMethod);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertSignatureMethod(secattriTlsCertSignatureMethod);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertSignatureMethod successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Unable to send certificate signature method to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate encryption method to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl                      The SiocSSecattr class to which the encryption method must
   *                                   be saved
   * @param secattriTlsCertEncMethod   The certificate encryption method
   * @param zertPartner                Whether we are a client or a server
   */
  private static void addCertEncMethod(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertEncMethod,
      Role                     zertPartner) 
  {
    // The value arrives already mapped to a short by ZERTSignatureInformation and is passed on
    // without any range check.
    final String methodName = "addCertEncMethod";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl + 
        ", secattriTlsCertEncMethod: " + secattriTlsCertEncMethod + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertEncMethod with secattriTlsCertEncMethod: " + 
          secattriTlsCertEncMethod);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertEncMethod(secattriTlsCertEncMethod);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertEncMethod(secattriTlsCertEncMethod);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertEncMethod successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate encryption method to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate digest algorithm to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl               The SiocSSecattr class to which the digest algorithm must
   *                            be saved
   * @param secattriTlsCertDigestAlg The certificate digest algorithm
   * @param zertPartner         Whether we are a client or a server
   */
  private static void addCertDigestAlg(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertDigestAlg,
      Role                     zertPartner)
  {
    // The value arrives already mapped to a short by ZERTSignatureInformation and is passed on
    // without any range check.
    final String methodName = "addCertDigestAlg";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl +
        ", secattriTlsCertDigestAlg: " + secattriTlsCertDigestAlg + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertDigestAlg with secattriTlsCertDigestAlg: " + 
          secattriTlsCertDigestAlg);
      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertDigestAlg(secattriTlsCertDigestAlg);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertDigestAlg(secattriTlsCertDigestAlg);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertDigestAlg successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate digest algorithm to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate not after time to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which certificate timestamp information
   *                           must be saved
   * @param cert               The certificate from which you want to add information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertTime(
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      Role                       zertPartner)
  {
    final String methodName = "addCertTime";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try {
      // zertCertTime may be null when the certificate could not be read; it is handed to the
      // setter unchanged.
      Date zertCertTime = getCertTime(cert);

      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertTime with secattriTlsCertTime: " + 
          zertCertTime);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertTime(zertCertTime);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertTime(zertCertTime);

      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertTime successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate not after date to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate key type to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl               The SiocSSecattr class to which the key type must
   *                            be saved
   * @param secattriTlsCertKeyType The certificate key type
   * @param zertPartner         Whether we are a client or a server
   */
  private static void addCertKeyType(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertKeyType,
      Role                     zertPartner)
  {
    // The value arrives already mapped to a short by ZERTPublicKeyInformation and is passed on
    // without any range check.
    final String methodName = "addCertKeyType";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl +
        ", secattriTlsCertKeyType: " + secattriTlsCertKeyType + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertKeyType with secattriTlsCertKeyType: " + 
          secattriTlsCertKeyType);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertKeyType(secattriTlsCertKeyType);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertKeyType(secattriTlsCertKeyType);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertKeyType successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate key type to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate key length to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which the key length must
   *                           be saved
   * @param secattriTlsCertKeyLen The certificate key length
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertKeyLen(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertKeyLen,
      Role                     zertPartner)
  {
    // The key length arrives as a short from ZERTPublicKeyInformation and is passed on unchanged,
    // with no bound applied here.
    final String methodName = "addCertKeyLen";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl +
        ", secattriTlsCertKeyLen: " + secattriTlsCertKeyLen + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertKeyLen with secattriTlsCertKeyLen: " + 
          secattriTlsCertKeyLen);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertKeyLen(secattriTlsCertKeyLen);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertKeyLen(secattriTlsCertKeyLen);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertKeyLen successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate key length to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds certificate public key information to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which certificate public key information
   *                           must be saved
   * @param cert               The certificate from which you want to add information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertPublicKeyInformation(
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      Role                       zertPartner)
  {
    final String methodName = "addCertPublicKeyInformation";

    // A failure reading the key is absorbed inside getCertPublicKeyInformation, so the defaults
    // are still sent and this method returns normally.
    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try
    {
      ZERTPublicKeyInformation zertPubKeyInfo = getCertPublicKeyInformation(cert);

      // zertPubKeyInfo is never null here. Key type and key length are set by separate calls, each
      // catching its own failure, so one can succeed while the other fails.
      addCertKeyType(ioctl, zertPubKeyInfo.secattriTlsCertKeyType, zertPartner);
      addCertKeyLen(ioctl, zertPubKeyInfo.secattriTlsCertKeyLen, zertPartner);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate public key information to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds the subject distinguished name information to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which the subject distinguished name
   *                           must be saved
   * @param cert               The certificate from which you want to add information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertSdn(
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      Role                       zertPartner)
  {
    final String methodName = "addCertSdn";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try {
      // getCertSdn catches its own failures, so this catch only sees errors from the role check or
      // the setter.
      String zertCertSdn = getCertSdn(cert);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Calling setSecattriTlsXCertSdn with secattriTlsCertSdn: " + zertCertSdn);

      // The else-if pairs with the if above despite its deeper indent, so the selection works like
      // the other add methods.
      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertSdn(zertCertSdn);
        else if (zertPartner.equals(Role.SERVER))
          ioctl.setSecattriTlsSCertSdn(zertCertSdn);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Called setSecattriTlsXCertSdn successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Unable to send subject distinguished name of certificate to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds the issuer distinguished name information to the environment specific structure with the
   * specific ioctl.
   *
   * @param ioctl              The SiocSSecattr class to which the issuer distinguished name
   *                           must be saved
   * @param cert               The certificate from which you want to add information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCertIdn(
      SiocSSecattr               ioctl,
      X509Certificate            cert,
      Role                       zertPartner)
  {
    final String methodName = "addCertIdn";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try {
      // getCertIdn catches its own failures, so this catch only sees errors from the role check or
      // the setter.
      String zertCertIdn = getCertIdn(cert);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Calling setSecattriTlsXCertIdn with secattriTlsCertIdn: " + zertCertIdn);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertIdn(zertCertIdn);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertIdn(zertCertIdn);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Called setSecattriTlsXCertIdn successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Unable to send issuer distinguished name of certificate to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Saves the complete certificate to the environment specific structure.
   *
   * @param ioctl              The SiocSSecattr class to which the complete certificate must
   *                           be saved
   * @param cert               The certificate from which you want to add information
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addCert(
      SiocSSecattr          ioctl,
      X509Certificate       cert,
      Role                  zertPartner)
  {
    final String methodName = "addCert";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    try {
      // zertCert may be null when getEncoded failed; no length or content check is made before the
      // setter.
      byte[] zertCert = getCert(cert);

      // Concatenating a byte array prints its type and identity hash, not its contents, so this
      // trace line does not show the encoded certificate.
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Calling setSecattriTlsXCert with secattriTlsCert: " + zertCert);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCert(zertCert);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCert(zertCert);

      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Called setSecattriTlsXCert successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, 
          "Unable to send full certificate to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }

  /**
   * Add meaningless certificate information to the environment specific structure in the case
   * where no certificates are available.  This method should not be called if lack of
   * certificates is not the reason a traditional certificate cannot be passed.
   *
   * @param ioctl              The SiocSSecattr class to which the information must
   *                           be saved
   * @param zertPartner        Whether we are a client or a server
   */
  protected static void addNULLCertificateInformation(
      SiocSSecattr          ioctl,
      Role                  zertPartner) {

    final String methodName = "addCertificateInformation";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    // Only the signature method, encryption method, digest algorithm and key type are filled in.
    // The serial, notAfter time, key length, subject and issuer names and the full certificate are
    // not touched on this path.
    try {
      addNULLSignatureInformation(ioctl, zertPartner);
      addNULLKeyType(ioctl, zertPartner);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate information to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    // This method never throws to its caller; with debug null, a failed field is silently left
    // unset.
    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds meaningless certificate signature information to the environment specific structure
   * in the case where no certificates are available.  This method should not be called if lack
   * of certificates is not the reason a traditional certificate cannot be passed.
   *
   * @param ioctl              The SiocSSecattr class to which the information must
   *                           be saved
   * @param zertPartner        Whether we are a client or a server
   */
  private static void addNULLSignatureInformation(
      SiocSSecattr               ioctl,
      Role                       zertPartner)
  {
    final String methodName = "addNULLSignatureInformation";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    // The same value 1 is sent for all three signature fields. The casts to short at the calls
    // below leave it unchanged.
    int secattriTlsCertSignatureMethod = 1;
    int secattriTlsCertEncMethod = 1;
    int secattriTlsCertDigestAlg = 1;

    try
    {
      addNULLSignatureMethod(
          ioctl, (short)secattriTlsCertSignatureMethod, zertPartner);
      addNULLEncMethod(
          ioctl, (short)secattriTlsCertEncMethod, zertPartner);
      addNULLDigestAlg(
          ioctl, (short)secattriTlsCertDigestAlg, zertPartner);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate signature information to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds meaningless certificate signature method to the environment specific structure
   * in the case where no certificates are available.  This method should not be called if lack
   * of certificates is not the reason a traditional certificate cannot be passed.
   *
   * @param ioctl                      The SiocSSecattr class to which the signature method must
   *                                   be saved
   * @param secattriTlsCertSignatureMethod The certificate signature method
   * @param zertPartner                Whether we are a client or a server
   */
  private static void addNULLSignatureMethod(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertSignatureMethod,
      Role                     zertPartner) 
  {
    // Same body as addCertSignatureMethod; only the method name written to the trace differs.
    final String methodName = "addNULLSignatureMethod";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl +
        ", secattriTlsCertSignatureMethod: " + secattriTlsCertSignatureMethod + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertSignatureMethod with secattriTlsCertSignatureMethod: " + 
          secattriTlsCertSignatureMethod);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertSignatureMethod(secattriTlsCertSignatureMethod);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertSignatureMethod(secattriTlsCertSignatureMethod);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertSignatureMethod successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate signature method to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds meaningless certificate encryption method to the environment specific structure
   * in the case where no certificates are available.  This method should not be called if lack
   * of certificates is not the reason a traditional certificate cannot be passed.
   *
   * @param ioctl                      The SiocSSecattr class to which the encryption method must
   *                                   be saved
   * @param secattriTlsCertEncMethod   The certificate encryption method
   * @param zertPartner                Whether we are a client or a server
   */
  private static void addNULLEncMethod(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertEncMethod,
      Role                     zertPartner) 
  {
    // Same body as addCertEncMethod; only the method name written to the trace differs.
    final String methodName = "addNULLEncMethod";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl + 
        ", secattriTlsCertEncMethod: " + secattriTlsCertEncMethod + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertEncMethod with secattriTlsCertEncMethod: " + 
          secattriTlsCertEncMethod);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertEncMethod(secattriTlsCertEncMethod);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertEncMethod(secattriTlsCertEncMethod);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertEncMethod successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate encryption method to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds meaningless certificate digest algorithm to the environment specific structure
   * in the case where no certificates are available.  This method should not be called if lack
   * of certificates is not the reason a traditional certificate cannot be passed.
   *
   * @param ioctl               The SiocSSecattr class to which the digest algorithm must
   *                            be saved
   * @param secattriTlsCertDigestAlg The certificate digest algorithm
   * @param zertPartner         Whether we are a client or a server
   */
  private static void addNULLDigestAlg(
      SiocSSecattr             ioctl,
      short                    secattriTlsCertDigestAlg,
      Role                     zertPartner)
  {
    // Same body as addCertDigestAlg; only the method name written to the trace differs.
    final String methodName = "addNULLDigestAlg";

    if (debug != null) Debug.traceEntry(debug, className, methodName,
        "ioctl: " + ioctl +
        ", secattriTlsCertDigestAlg: " + secattriTlsCertDigestAlg + 
        ", role: " + zertPartner);

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertDigestAlg with secattriTlsCertDigestAlg: " + 
          secattriTlsCertDigestAlg);
      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertDigestAlg(secattriTlsCertDigestAlg);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertDigestAlg(secattriTlsCertDigestAlg);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertDigestAlg successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate digest algorithm to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }


  /**
   * Adds meaningless certificate key type to the environment specific structure
   * in the case where no certificates are available.  This method should not be called if lack
   * of certificates is not the reason a traditional certificate cannot be passed.
   *
   * @param ioctl               The SiocSSecattr class to which the key type must
   *                            be saved
   * @param zertPartner         Whether we are a client or a server
   */
  private static void addNULLKeyType(
      SiocSSecattr             ioctl,
      Role                     zertPartner)
  {
    final String methodName = "addNULLKeyType";

    if (debug != null) Debug.traceEntry(debug, className, methodName, ioctl, zertPartner);

    // Key type gets the same value 1 as the signature fields. No key length is set alongside it.
    int noKeyType = 1;

    try {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Calling setSecattriTlsXCertKeyType with secattriTlsCertKeyType: " + (short)noKeyType);

      if (zertPartner.equals(Role.CLIENT))
        ioctl.setSecattriTlsCCertKeyType((short)noKeyType);
      else if (zertPartner.equals(Role.SERVER))
        ioctl.setSecattriTlsSCertKeyType((short)noKeyType);
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Called setSecattriTlsXCertKeyType successfully, ioctl: " + ioctl);
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName,
          "Unable to send certificate key type to zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) Debug.traceExit(debug, className, methodName);

  }

}
