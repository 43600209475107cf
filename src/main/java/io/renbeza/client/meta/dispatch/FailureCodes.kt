/*
 * Collects integer failure codes as compile-time constants and turns codes into text through two
 * ConstantRegistry instances. failureFormatter is built from the Failures, TransactionFailures and
 * ConfigFailures objects and serves formatCode, while detailedFormatter is built from this
 * object's own constants and serves formatDetailed. formatDetailed first checks the top-level
 * code: for 800 with a non-negative detailed code it skips the registry and prints the number.
 * Neither format method keeps state of its own; both only read the two registries, which are
 * created when the object is first used.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failures
import io.renbeza.client.config.ConfigFailures
import io.renbeza.client.meta.util.ConstantRegistry
import io.renbeza.client.transaction.TransactionFailures

/**
 * Failure code repository.
 */
internal object FailureCodes {

     /**
      * Each constant is named CODE_ followed by its value, with CODE_MINUS_ for negatives, and no
      * value appears twice in this object, so each value here belongs to exactly one name.
      */
     const val CODE_65    = 65
     const val CODE_165   = 165
     const val CODE_1016  = 1016

     /**
      * Being const val, these are inlined into the code that uses them, so a changed value only
      * reaches callers once they are recompiled.
      */
     const val CODE_MINUS_5 = -5

     const val CODE_66    = 66
     const val CODE_166   = 166
     const val CODE_1017  = 1017

     const val CODE_MINUS_10 = -10

     const val CODE_69    = 69
     const val CODE_167   = 167
     const val CODE_1020  = 1020

     const val CODE_MINUS_11 = -11

     const val CODE_70    = 70
     const val CODE_168   = 168
     const val CODE_1021  = 1021

     const val CODE_MINUS_12 = -12

     const val CODE_71    = 71
     const val CODE_169   = 169
     const val CODE_1022  = 1022

     const val CODE_72    = 72
     const val CODE_170   = 170
     const val CODE_1023  = 1023

     const val CODE_73    = 73
     const val CODE_171   = 171
     const val CODE_1024  = 1024

     const val CODE_74   = 74
     const val CODE_175 = 175
     const val CODE_1025 = 1025

     const val CODE_75    = 75
     const val CODE_180 = 180
     const val CODE_1030  = 1030

     const val CODE_76    = 76
     const val CODE_190 = 190
     const val CODE_1035  = 1035

     const val CODE_77    = 77
     const val CODE_191 = 191
     const val CODE_1040  = 1040

     const val CODE_78    = 78
     const val CODE_192 = 192
     const val CODE_1041  = 1041

     const val CODE_80    = 80
     const val CODE_193 = 193
     const val CODE_1042  = 1042

     const val CODE_90    = 90
     const val CODE_194 = 194
     const val CODE_1043  = 1043

     const val CODE_91    = 91
     const val CODE_195 = 195
     const val CODE_1044  = 1044

     const val CODE_92    = 92
     const val CODE_199 = 199
     const val CODE_1045  = 1045

     const val CODE_95    = 95
     const val CODE_200 = 200
     const val CODE_1046  = 1046

     const val CODE_96    = 96
     const val CODE_201 = 201
     const val CODE_1047  = 1047

     const val CODE_97    = 97
     const val CODE_210 = 210
     const val CODE_1050  = 1050

     const val CODE_98    = 98
     const val CODE_211 = 211
     const val CODE_1060  = 1060

     const val CODE_100   = 100
     const val CODE_220 = 220
     const val CODE_1061  = 1061

     const val CODE_101   = 101
     const val CODE_221 = 221
     const val CODE_1062  = 1062

     const val CODE_105   = 105
     const val CODE_240 = 240
     const val CODE_1063   = 1063

     const val CODE_108   = 108
     const val CODE_250 = 250
     const val CODE_1070   = 1070

     const val CODE_110   = 110
     const val CODE_251 = 251
     const val CODE_1071   = 1071


     const val CODE_111   = 111
     const val CODE_280 = 280
     const val CODE_1080 = 1080


     const val CODE_112   = 112
     const val CODE_300 = 300
     const val CODE_1081 = 1081


     /**
      * The grouping into rows is layout only: rows of three or four values mix low, middle and
      * high ranges, and nothing in the code reads the rows.
      */
     const val CODE_1     = 1
     const val CODE_113   = 113
     const val CODE_310 = 310
     const val CODE_1090 = 1090


     const val CODE_2     = 2
     const val CODE_114   = 114
     const val CODE_320 = 320
     const val CODE_1100 = 1100


     const val CODE_10    = 10
     const val CODE_115   = 115
     const val CODE_330 = 330
     const val CODE_1110 = 1110


     const val CODE_11    = 11
     const val CODE_120   = 120
     const val CODE_400 = 400
     const val CODE_1120 = 1120


     const val CODE_12    = 12
     const val CODE_121   = 121
     const val CODE_410 = 410
     const val CODE_1130 = 1130


     const val CODE_13    = 13
     const val CODE_122   = 122
     const val CODE_420 = 420
     const val CODE_1150 = 1150


     const val CODE_14    = 14
     const val CODE_123   = 123
     const val CODE_430 = 430
     const val CODE_1151 = 1151


     const val CODE_15 = 15
     const val CODE_124 = 124
     const val CODE_950 = 950
     const val CODE_1160 = 1160

     const val CODE_20 = 20
     const val CODE_125 = 125
     const val CODE_951 = 951
     const val CODE_1200 = 1200


     const val CODE_21 = 21
     const val CODE_126 = 126
     const val CODE_990 = 990
     const val CODE_1210 = 1210

     const val CODE_22 = 22
     const val CODE_127 = 127
     const val CODE_991 = 991
     const val CODE_1215 = 1215

     const val CODE_23 = 23
     const val CODE_128 = 128
     const val CODE_992 = 992
     const val CODE_1220 = 1220

     const val CODE_24 = 24
     const val CODE_130 = 130
     const val CODE_993 = 993
     const val CODE_1230 = 1230

     const val CODE_25 = 25
     const val CODE_131 = 131
     const val CODE_1000 = 1000
     const val CODE_2000 = 2000


     const val CODE_30 = 30
     const val CODE_140 = 140
     const val CODE_1001 = 1001
     const val CODE_3000 = 3000

     const val CODE_31 = 31
     const val CODE_141 = 141
     const val CODE_1002 = 1002
     const val CODE_5000 = 5000


     const val CODE_40 = 40
     const val CODE_142 = 142
     const val CODE_1003 = 1003
     const val CODE_5001 = 5001

     const val CODE_50 = 50
     const val CODE_145 = 145
     const val CODE_1004 = 1004
     const val CODE_5010 = 5010


     const val CODE_55 = 55
     const val CODE_146 = 146
     const val CODE_1005 = 1005
     const val CODE_5011 = 5011


     const val CODE_56 = 56
     const val CODE_147 = 147
     const val CODE_1006 = 1006
     const val CODE_5020 = 5020


     const val CODE_57 = 57
     const val CODE_150 = 150
     const val CODE_1007 = 1007
     const val CODE_5030 = 5030


     const val CODE_58 = 58
     const val CODE_151 = 151
     const val CODE_1008 = 1008
     const val CODE_5040 = 5040


     const val CODE_60 = 60
     const val CODE_152 = 152
     const val CODE_1009 = 1009

     /**
      * SuspendAction writes the literals -3, -2 and -5 rather than these names; CODE_MINUS_3,
      * CODE_MINUS_2 and CODE_MINUS_5 hold the same values.
      */
     const val CODE_MINUS_1 = -1

     const val CODE_61 = 61
     const val CODE_153 = 153
     const val CODE_1010 = 1010

     const val CODE_MINUS_2 = -2

     const val CODE_62 = 62
     const val CODE_160 = 160
     const val CODE_1013 = 1013

     const val CODE_MINUS_3 = -3

    /**
     * Int::class.javaObjectType is the boxed java.lang.Integer class, and the spread operator
     * passes the three failure objects as separate vararg arguments, so codes from all three
     * sources are looked up through one registry.
     */
    val failureFormatter = ConstantRegistry(Int::class.javaObjectType, null, *arrayOf(Failures, TransactionFailures, ConfigFailures))

    // self-referential, describes the codes declared in this object
    val detailedFormatter = ConstantRegistry(Int::class.javaObjectType, null, *arrayOf(FailureCodes))

    /**
     * Formats the detailed failure code, unless the code is 800 and the detailed code is not negative,
     * in which case the detailed code is returned as is.
     */
    fun formatDetailed(code: Int?, detailedCode: Int?, qualify: Boolean = false): String? {
        // The test also takes the registry path when code is null, since null != 800. Example:
        // code 800 with detailedCode 1016 yields "1016", while code 800 with -5, or code 65 with
        // 1016, goes to detailedFormatter.
        return if (code != 800 || (detailedCode != null && detailedCode < 0)) {
            // qualify is passed through unchanged and defaults to false when callers omit it.
            detailedFormatter.describe(detailedCode, qualify)
        } else {
            // With code 800 and a null detailedCode the let block is skipped and the result is
            // null.
            detailedCode?.let { "${detailedCode}"}
        }
    }

    /**
     * Unlike formatDetailed there is no special case here: every code, null included, goes
     * straight to failureFormatter.
     */
    fun formatCode(code: Int?, qualify: Boolean): String? = failureFormatter.describe(code, qualify)
}
