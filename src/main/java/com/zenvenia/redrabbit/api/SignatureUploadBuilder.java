/*
 * Turns an inspection's stored signatures into multipart request parts for the upload call. The
 * constructor reads every signature once and fills five lists that stay index-aligned: entry i of
 * each list belongs to the same signature. The getters hand out these lists for the upload request
 * to send as parallel arrays.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;
import android.util.Base64;

import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static com.zenvenia.redrabbit.utils.TypeConversionUtils.stringToRequestBody;

/**
 * The signature parts of an inspection's upload: four parallel lists with one entry per signature,
 * in the same order, and each signature's PNG as a file part named after its UUID.
 */
class SignatureUploadBuilder {

    /**
     * Each list gets exactly one entry per signature, added together in the loop, so the indexes
     * always line up.
     */
    private final List<RequestBody> signatureUUIDs = new ArrayList<>();
    private final List<RequestBody> signatoryGroups = new ArrayList<>();
    private final List<RequestBody> signatoryNames = new ArrayList<>();
    private final List<RequestBody> signedOnTimes = new ArrayList<>();
    private final List<MultipartBody.Part> signatureParts = new ArrayList<>();

    SignatureUploadBuilder(Context context, Inspection inspection) {
        SignatureDataSource signatureDataSource = new SignatureDataSource(context);
        signatureDataSource.open();
        List<Signature> signatures = signatureDataSource.findSignatures(inspection);
        // With no signatures, all five lists stay empty.
        if (signatures == null) {
            return;
        }
        for (Signature signature : signatures) {
            signatureUUIDs.add(stringToRequestBody(signature.getSignatureUUID()));
            signatoryGroups.add(stringToRequestBody(signature.getSignatoryGroup()));
            signatoryNames.add(stringToRequestBody(signature.getSignatoryName()));
            // Sent as the decimal text of the stored signedOn value.
            signedOnTimes.add(stringToRequestBody(String.valueOf(signature.getSignedOn())));
            // The stored signature is Base64 text of the PNG. Android's Base64.decode throws
            // IllegalArgumentException on malformed input, which escapes the constructor.
            byte[] png = Base64.decode(signature.getSignature(), Base64.DEFAULT);
            // Every file part uses the same "Signature[]" field name, so they arrive as one array
            // in the same order as the other lists.
            signatureParts.add(MultipartBody.Part.createFormData("Signature[]", signature.getSignatureUUID() + ".png",
                    RequestBody.create(MediaType.parse("image/png"), png)));
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    List<RequestBody> getSignatureUUIDs() {
        return signatureUUIDs;
    }

    List<RequestBody> getSignatoryGroups() {
        return signatoryGroups;
    }

    List<RequestBody> getSignatoryNames() {
        return signatoryNames;
    }

    List<RequestBody> getSignedOnTimes() {
        return signedOnTimes;
    }

    List<MultipartBody.Part> getSignatureParts() {
        return signatureParts;
    }
}
