package com.dalnovio.android.net;

/**
 * 为了约束接口请求
 */
// * note: 接口定义的注解有:
// *  @POST
// *  @GET
// *  @Part，对于要上传的表单字段，一般和@Multipart注解搭配使用
// *  @Url，动态的URL，放在参数内
// *  @Header、@Headers，放入Header
// *  @Query、@QueryMap、@QueryName，追加至URL后面，如：/list?p=1，@Query用于单个参数、@QueryMap用于多个参数、@QueryName可用于URL无参的情况如 /list
// *  @Body，body方式提交，一般放到方法参数前面，可搭配@Query使用
// *  @Path，动态URL字段，如：/ward/{query}，一般使用在参数中
// *  @FormUrlEncoded，对应URL
// *  @Multipart，对应二进制
// */
public interface NetRequest {
}
