// Stand-in for the request option type that the Google Mobile Ads SDK's search.zzb passes on.
package options;

public interface RequestOption {
}
