package com.poc.stellantis.otp

/** Refus du service d'activation OTP ; le message porte son code d'erreur (ACCESS, BLOCKED…). */
class OtpException(message: String) : Exception(message)
