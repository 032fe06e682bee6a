/*
 * Defines an exception that keeps a string code and an integer status as fields, and puts both
 * into its message as "code (status)".
 */
package com.example.data.repository

class ApiException(val code: String, val status: Int) :
    Exception("$code ($status)")
